/*
 * Holds the type and src fields of one parsed JSON entry.
 */
package com.v1.dovid.parsing.model

import com.squareup.moshi.Json

data class RVVO (
    @Json(name = "type")
    val type: String,
    @Json(name = "src")
    val src: String
)
