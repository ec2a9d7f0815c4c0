/*
 * Lets the activity set the link text a row displays without knowing the concrete view holder
 * type.
 */
package com.v1.dovid.adapter

interface ResultRow {
    fun setLink(text: String)
}
