/*
 * Runs the site parsers against Host's stub server. The dovid.server system property points the
 * app at that server before each test and is cleared after it. Searches are driven through Host,
 * and the page's request is simulated on the first web view. Results are read both from the
 * activity's private links list and from the rows on screen. Other tests call RV, XV and DM
 * directly on literal pages, or swap in a server that returns an empty page.
 */
package com.v1.dovid

import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.v1.dovid.Host.base
import com.v1.dovid.parsing.ParsingData
import com.v1.dovid.parsing.model.LinkVO
import com.v1.dovid.parsing.view.DM
import com.v1.dovid.parsing.view.RV
import com.v1.dovid.parsing.view.XV
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val failText get() = activity.getString(R.string.loading_fail)

    @Before
    fun serve() {
        Host.serve()
    }

    @After
    fun stopServing() {
        Host.stopServing()
    }

    /** Searches link, has the page request pageRequest as it loads, and waits for the outcome. */
    private fun searchAndLoad(link: String, pageRequest: String) {
        Host.search(activity, link)
        Host.request(activity.webviewContainer.getChildAt(0) as android.webkit.WebView, pageRequest)
        // The wait ends as soon as the loading text changes, so success and failure both return
        // here.
        assertTrue(Host.waitFor { activity.tvLoadingText.text.toString() != activity.getString(R.string.loading_text) })
    }

    private fun rows() = Host.links(activity).map { it.type to it.url }

    /**
     * Each row of the list is a TextView; the rows exist only after measure and layout.
     */
    private fun shownRows(): List<String> {
        val list = activity.rvResult
        list.measure(0, 0)
        list.layout(0, 0, 480, 2000)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun searchIsReported() {
        val link = "https://www.dailymotion.com/video/x7report"
        Host.search(activity, link)
        // The stub server writes each reported search to Host.record as one line with the link and
        // the device's IP address.
        val ip = activity.getIPAddress()
        assertTrue(Host.waitFor { Host.record.readText().contains("search_url=$link search_ip=$ip") })
    }

    @Test
    fun dailyMotionListsQualitiesWithoutPlaylists() {
        searchAndLoad("https://www.dailymotion.com/video/x7abc", "https://www.dailymotion.com/embed/video/x7abc")
        // With Host's stub server, 1080p maps to big.mp4 and 720p to small.mp4, in that order in
        // the data and on screen.
        assertEquals(listOf("1080p" to "$base/files/big.mp4", "720p" to "$base/files/small.mp4"), rows())
        assertEquals(listOf("1080p", "720p"), shownRows())
    }

    @Test
    fun rapidvideoListsDirectLinksByQuality() {
        searchAndLoad("https://www.rapidvideo.com/e/abc", "https://www.rapidvideo.com/e/abc")
        assertEquals(listOf("1080p" to "$base/files/big.mp4", "720p" to "$base/files/small.mp4"), rows())
    }

    @Test
    fun xvideosListsLowAndHigh() {
        searchAndLoad("https://www.xvideos.com/video123/name", "https://www.xvideos.com/video123/name")
        assertEquals(listOf("Low" to "$base/files/small.mp4", "High" to "$base/files/big.mp4"), rows())
        // The player calls on separate, indented lines, as on the site.
        val page = "html5player.setVideoUrlLow('http://v/l.mp4');\n\t\thtml5player.setVideoUrlHigh('http://v/h.mp4');\n\t\thtml5player.setVideoHLS('http://v/x.m3u8');"
        // The HLS call is left out; only the Low and High addresses become links, in page order.
        assertEquals(listOf("http://v/l.mp4", "http://v/h.mp4"), XV().extractJson(page).map { it.url })
    }

    private fun rapidvideoQualityPages(vararg qualities: String) {
        // Each quality becomes a link of the form /e/abc&q=720p. The page has no source tags, so
        // rvLinksEmpty must fetch one page per quality.
        val links = qualities.joinToString("") { "<a href=\"https://www.rapidvideo.com/e/abc&q=${it}p\">${it}p</a>" }
        // Resets the loading text so the wait below sees this call's outcome and not a previous
        // one.
        activity.tvLoadingText.text = activity.getString(R.string.loading_text)
        val parsing = ParsingData(activity, activity, LinkVO().apply { type = "Rapidvideo"; url = "https://www.rapidvideo.com/e/abc" })
        parsing.rvLinksEmpty(RV(), "<html><video></video>$links</html>", "abc")
        assertTrue(Host.waitFor { activity.tvLoadingText.text.toString() != activity.getString(R.string.loading_text) })
    }

    @Test
    fun rapidvideoWithoutDirectLinksFetchesEachQuality() {
        // Each quality page comes from the stub server, which gives 1080 as big.mp4 and 720 as
        // small.mp4.
        rapidvideoQualityPages("720", "1080")
        assertEquals(listOf("1080p" to "$base/files/big.mp4", "720p" to "$base/files/small.mp4"), rows())
    }

    @Test
    fun rapidvideoQualityPageFailingOrNoQualitiesGiveTheFailText() {
        // A quality the server cannot serve, and a page with no quality links at all, both end in
        // the fail text with the "convertResult " prefix.
        rapidvideoQualityPages("999")
        assertEquals("convertResult $failText", activity.tvLoadingText.text.toString())
        rapidvideoQualityPages()
        assertEquals("convertResult $failText", activity.tvLoadingText.text.toString())
    }

    @Test
    fun rapidvideoPageRules() {
        // Worked case: the ?q=720p and &q=720p links both match id abc and collapse to one "720",
        // while /e/other is left out. Asking for 480 finds the second source at idx 1, and 1080
        // matches no source, so idx stays -1.
        val page = "<source src=\"http://v/a.mp4\" type=\"video/mp4\" data-res=\"720\" /><source src=\"http://v/b.mp4\" data-res=\"480\">" +
                "<a href=\"/e/abc?q=720p\"></a><a href=\"/e/abc&q=720p\"></a><a href=\"/e/other?q=1080p\"></a>"
        assertEquals(listOf("720"), RV().findQualities(page, "abc"))
        val found = RV().extractRVQualityUrl(page, "480")
        assertEquals(listOf(1, 480, "480p", "http://v/b.mp4"), listOf(found.idx, found.quality, found.type, found.url))
        assertEquals(-1, RV().extractRVQualityUrl(page, "1080").idx)
    }

    @Test
    fun dailyMotionOrdersQualitiesAndLeavesOutAuto() {
        // The expected order is 1080 before 144, so qualities are compared as numbers; compared as
        // strings, "144" would come first. "auto" is dropped.
        val page = "var config = {\"metadata\":{\"qualities\":{\"auto\":[{\"type\":\"video/mp4\",\"url\":\"a\"}]," +
                "\"144\":[{\"type\":\"video/mp4\",\"url\":\"s\"}],\"1080\":[{\"type\":\"video/mp4\",\"url\":\"l\"}]}}};window.playerV5 = 1"
        assertEquals(listOf("1080p", "144p"), DM().extractJson(page)!!.getArrayContents().map { it.type })
    }

    @Test
    fun pageWithoutMarkersGivesTheFailText() {
        // The server answers every path with a bare page that has no player markers; a length of 0
        // in sendResponseHeaders makes the body chunked.
        val blank = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        blank.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<html></html>".toByteArray()) } }
        blank.start()
        // Overrides the address set by @Before; @After clears it.
        System.setProperty("dovid.server", "http://127.0.0.1:${blank.address.port}")
        try {
            searchAndLoad("https://www.xvideos.com/video123/name", "https://www.xvideos.com/video123/name")
            assertEquals("convertResult $failText", activity.tvLoadingText.text.toString())
            // Clears the views so that getChildAt(0) in the next search is the new page's view.
            activity.webviewContainer.removeAllViews()
            searchAndLoad("https://www.dailymotion.com/video/x7abc", "https://www.dailymotion.com/embed/video/x7abc")
            assertEquals("convertResult $failText", activity.tvLoadingText.text.toString())
        } finally {
            blank.stop(0)
        }
    }
}
