package com.v1.dovid.parsing.view

import com.v1.dovid.parsing.model.LinkVO
import com.v1.dovid.parsing.model.RVVO
import com.v1.dovid.parsing.service.player.IPlayerServiceImpl

import io.reactivex.Observable

/**
 * Reads Rapidvideo player pages: each <source src=".." type=".." data-res="720"> tag is a direct
 * video link, and links to "/e/<id>&q=720p" name the other qualities of the video.
 */
class RV {
    fun getRVData(videoId: String, quality: String): Observable<String> {
        return IPlayerServiceImpl("https://www.rapidvideo.com/e/").getRVSource(videoId, quality)
    }

    fun extractData(page: String): List<LinkVO> {
        return sources(page).map { (source, quality) -> toLinkVO(source, quality) }
    }

    /**
     * The quality numbers, e.g. "720", that the page links to for this video, each once.
     */
    fun findQualities(page: String, id: String): ArrayList<String> {
        val links = Regex("/e/${Regex.escape(id)}[?&]q=(\\d+)p").findAll(page)
        return links.map { it.groupValues[1] }.distinct().toCollection(ArrayList())
    }

    /**
     * The page's link of that quality; idx is its place among the page's sources, and stays -1
     * with an empty url when the page has none.
     */
    fun extractRVQualityUrl(page: String, quality: String): LinkVO {
        val sources = sources(page)
        val idx = sources.indexOfFirst { it.second == quality.toIntOrNull() }
        if (idx == -1) {
            return LinkVO().apply { type = "${quality}p" }
        }
        return toLinkVO(sources[idx].first, sources[idx].second).also { it.idx = idx }
    }

    private fun toLinkVO(source: RVVO, quality: Int) = LinkVO().apply {
        this.type = "${quality}p"
        this.url = source.src
        this.quality = quality
    }

    private fun sources(page: String): List<Pair<RVVO, Int>> {
        return Regex("<source\\s[^>]*>").findAll(page).mapNotNull { tag ->
            val attrs = Regex("([\\w-]+)=\"([^\"]*)\"").findAll(tag.value)
                    .associate { it.groupValues[1] to it.groupValues[2] }
            val src = attrs["src"] ?: return@mapNotNull null
            Pair(RVVO(attrs["type"] ?: "", src), attrs["data-res"]?.toIntOrNull() ?: -1)
        }.toList()
    }
}
