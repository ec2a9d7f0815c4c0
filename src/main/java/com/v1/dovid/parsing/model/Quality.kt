/*
 * Maps per-resolution JSON arrays, keyed by names such as 144 and 1080, into nullable lists and
 * flattens them into LinkVO entries. getArrayContents walks the numbered rows from highest to
 * lowest and hands each one to addArrayContents, which appends one link per video.
 */
package com.v1.dovid.parsing.model

import com.squareup.moshi.Json

data class Quality(
    val auto: List<DMVideo>?,
    @Json(name = "144")
    val p144: List<DMVideo>?,
    @Json(name = "240")
    val p240: List<DMVideo>?,
    @Json(name = "380")
    val p380: List<DMVideo>?,
    @Json(name = "480")
    val p480: List<DMVideo>?,
    @Json(name = "720")
    val p720: List<DMVideo>?,
    @Json(name = "1080")
    val p1080: List<DMVideo>?
) {
    // Flattens the quality rows into links, highest resolution first.
    fun getArrayContents():List<LinkVO> {
        // A null row is skipped and an empty list adds nothing; for example, p1080 with two videos
        // and p480 with one gives 1080p, 1080p, 480p.
        var array = ArrayList<LinkVO>()
        p1080?.let {
            addArrayContents(it, array, 1080)
        }
        p720?.let {
            addArrayContents(it, array, 720)
        }
        p480?.let {
            addArrayContents(it, array, 480)
        }
        p380?.let {
            addArrayContents(it, array, 380)
        }
        p240?.let {
            addArrayContents(it, array, 240)
        }
        p144?.let {
            addArrayContents(it, array, 144)
        }
        return array
    }

    private fun addArrayContents(row: List<DMVideo>, array:ArrayList<LinkVO>, quality:Int){
        for(video in row){
            val vo = LinkVO().also {
                // The resolution label becomes the type, so 720 gives 720p, and quality and idx
                // keep their defaults.
                it.type = quality.toString() + "p"
                it.url = video.url
            }
            array.add(vo)
        }
    }

    private fun convertType(type: String): String {
        return when {
            type.contains("application") -> "m3u8"
            type.contains("video/mp4") -> "mp4"
            else -> ""
        }
    }
}
