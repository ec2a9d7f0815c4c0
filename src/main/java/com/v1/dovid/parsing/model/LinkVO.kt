/*
 * Serializable link record. Moshi fills idx, type and url from the video_type-style JSON names,
 * while quality and linkType keep their defaults unless set.
 */
package com.v1.dovid.parsing.model

import com.squareup.moshi.Json
import com.v1.dovid.parsing.dto.SelectLinkType
import java.io.Serializable

class LinkVO : Serializable {
    @Json(name = "idx")
    var idx = -1
    @Json(name = "video_type")
    var type: String = ""
    @Json(name = "video_url")
    var url: String = ""
    var quality = -1
    var linkType:SelectLinkType = SelectLinkType.LINK_APP
}
