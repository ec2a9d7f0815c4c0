/*
 * Enumerates the three ways a link can be offered; LinkVO defaults to LINK_APP.
 */
package com.v1.dovid.parsing.dto

enum class SelectLinkType {
    LINK_APP,
    LINK_WEB,
    LINK_REQUEST
}
