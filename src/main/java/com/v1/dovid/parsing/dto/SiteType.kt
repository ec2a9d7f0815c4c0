/*
 * Ten site kinds, with SITE_ETC last at ordinal 9.
 */
package com.v1.dovid.parsing.dto

enum class SiteType {
    SITE_DM,
    SITE_ES,
    SITE_OL,
    SITE_SC,
    SITE_SM,
    SITE_RV,
    SITE_GD,
    SITE_HD,
    SITE_XV,
    SITE_ETC
}
