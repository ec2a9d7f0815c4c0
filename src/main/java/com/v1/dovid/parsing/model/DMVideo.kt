/*
 * One entry of a Quality row; only url is copied into LinkVO.
 */
package com.v1.dovid.parsing.model

data class DMVideo(val type: String, val url: String)
