/*
 * Moshi maps isShowWebButton and web_address, which default to false and empty.
 */
package com.v1.dovid.parsing.model

import com.squareup.moshi.Json

class ShowVO {
    @Json(name = "isShowWebButton")
    var isShowWebButton: Boolean = false
    @Json(name = "web_address")
    var address: String = ""
}
