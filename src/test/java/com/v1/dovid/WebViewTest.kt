/*
 * Robolectric tests that feed page requests and console errors into the web views that
 * MainActivity adds to its container, then check the rows Host.links returns, the loading text and
 * how many web views are left. Each test reads the last child of the container as the current
 * view, since the expected next view is appended there. Every Host.request or console call is
 * followed by idle(), so that work queued on the main looper has run before anything is asserted.
 * The last test instead starts the local server through Host.serve and must stop it in its finally
 * block.
 */
package com.v1.dovid

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.WebView
import com.v1.dovid.parsing.ParsingData
import com.v1.dovid.parsing.dto.StreamState
import com.v1.dovid.parsing.model.LinkVO
import com.v1.dovid.parsing.view.ES
import com.v1.dovid.parsing.view.GD
import com.v1.dovid.parsing.view.Hivid
import com.v1.dovid.parsing.view.OL
import com.v1.dovid.parsing.view.SMC
import com.v1.dovid.parsing.view.TypeCheck
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    /**
     * JUnit makes a new test instance for every test method, so each test builds its own activity
     * with setup(), which runs it through create, start and resume.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val failText get() = activity.getString(R.string.loading_fail)
    private val container get() = activity.webviewContainer
    /**
     * With an empty container getChildAt(-1) gives null, and the cast to the non-null WebView
     * throws, so read this only while a view is expected.
     */
    private val newestView get() = container.getChildAt(container.childCount - 1) as WebView

    /**
     * Runs the tasks queued on the main looper that are due now; the assertions below depend on it
     * having run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pairs of type and url, so that one list equality checks both fields and their order.
     */
    private fun rows() = Host.links(activity).map { it.type to it.url }

    /** Searches link; its page, seen by TypeCheck, requests pageRequest. Returns the next web view. */
    private fun searchAndCheck(link: String, pageRequest: String): WebView {
        Host.search(activity, link)
        Host.request(newestView as TypeCheck, pageRequest)
        // newestView is read after idle() so that a view added by the queued work is the one
        // returned.
        idle()
        return newestView
    }

    private fun console(view: WebView, text: String) {
        // Passes an ERROR-level message straight to the chrome client the view registered; the
        // source name and line number are arbitrary.
        shadowOf(view).webChromeClient.onConsoleMessage(ConsoleMessage(text, "page", 1, ConsoleMessage.MessageLevel.ERROR))
        idle()
    }

    @Test
    fun streamangoCatchesTheVideoRequest() {
        val smc = searchAndCheck("https://streamango.com/embed/abc", "https://streamango.com/embed/abc")
        assertTrue(smc is SMC)
        assertEquals("https://streamango.com/embed/abc", shadowOf(smc).lastLoadedUrl)
        Host.request(smc, "https://streamango.com/v/abc/video.mp4")
        idle()
        // The video request is expected to give one Download row and to leave no web view in the
        // container.
        assertEquals(listOf("Download" to "https://streamango.com/v/abc/video.mp4"), rows())
        assertEquals(0, container.childCount)
        // The console error arrives after the view has left the container; the test expects the
        // row count and the empty loading text to stay unchanged.
        console(smc, "Uncaught TypeError: Cannot read property 'play' of undefined")
        assertEquals(1, rows().size)
        assertEquals("", activity.tvLoadingText.text.toString())
    }

    @Test
    fun streamcherryPageWithoutVideoGivesTheFailText() {
        val smc = searchAndCheck("https://streamcherry.com/embed/abc", "https://streamcherry.com/embed/abc")
        assertTrue(smc is SMC)
        console(smc, "Uncaught TypeError: Cannot read property 'play' of undefined")
        // Without any video request, the same error is expected to show "getVideoFail " followed
        // by the fail string.
        assertEquals("getVideoFail $failText", activity.tvLoadingText.text.toString())
        assertEquals(0, container.childCount)
    }

    @Test
    fun openLoadCatchesTheStreamRequest() {
        val ol = searchAndCheck("https://openload.co/embed/abc", "https://openload.co/embed/abc")
        assertTrue(ol is OL)
        Host.request(ol, "https://openload.co/assets/player.js")
        Host.request(ol, "https://openload.co/stream/abc~1545~127.0.0.1~x?mime=true")
        idle()
        assertEquals(listOf("Download" to "https://openload.co/stream/abc~1545~127.0.0.1~x?mime=true"), rows())
    }

    @Test
    fun typeCheckGivesUpAfterFiftyOneUnknownRequests() {
        Host.search(activity, "https://www.dailymotion.com/video/x7abc")
        val typeCheck = newestView
        // Requests 0 to 50 are 51 unknown requests, and the loading text must still be unchanged
        // after them.
        repeat(51) { Host.request(typeCheck, "https://cdn.example/$it.js") }
        idle()
        assertEquals(activity.getString(R.string.loading_text), activity.tvLoadingText.text.toString())
        // The 52nd unknown request is the one expected to show the fail text and empty the
        // container.
        Host.request(typeCheck, "https://cdn.example/last.js")
        idle()
        assertEquals(failText, activity.tvLoadingText.text.toString())
        assertEquals(0, container.childCount)
    }

    private fun hdPage(url: String): WebView {
        // Skips the search and runs the parsing of an "ETC" link directly with
        // executeParsing(true).
        ParsingData(activity, activity, LinkVO().apply { type = "ETC"; this.url = url }).executeParsing(true)
        return newestView
    }

    @Test
    fun gdrivePlayerPageGoesThroughItsDownloadPage() {
        val gd = hdPage("//gdriveplayer.us/embed2.php?link=abc")
        assertTrue(gd is GD)
        // The link starts with "//" and is expected to be loaded with an "https:" prefix.
        assertEquals("https://gdriveplayer.us/embed2.php?link=abc", shadowOf(gd).lastLoadedUrl)
        Host.request(gd, "https://gdrivecdn.us/drive/index.php?id=abc")
        idle()
        assertEquals("https://gdrivecdn.us/drive/index.php?id=abc", shadowOf(gd).lastLoadedUrl)
        // A second index.php request with another id must add no row: only the googleapis request
        // shows up in the list.
        Host.request(gd, "https://gdrivecdn.us/drive/index.php?id=other")
        Host.request(gd, "https://www.googleapis.com/drive/v3/files/abc?alt=media")
        idle()
        assertEquals(listOf("Download" to "https://www.googleapis.com/drive/v3/files/abc?alt=media"), rows())
    }

    @Test
    fun gdrivePlayerErrorPageGivesTheFailText() {
        Host.request(hdPage("https://gdriveplayer.us/embed2.php?link=gone"), "https://gdriveplayer.us/error.php")
        idle()
        assertEquals("errorHDVid $failText", activity.tvLoadingText.text.toString())
    }

    @Test
    fun hividPageGivesTheDriveDownload() {
        val hivid = hdPage("https://hivid.net/watch.php?v=abc")
        assertTrue(hivid is Hivid)
        Host.request(hivid, "https://drive.google.com/file/d/1FileId-x/preview")
        idle()
        // The file id from the preview path, "1FileId-x", is expected to reappear in
        // ".../drive/v3/files/1FileId-x?alt=media".
        assertEquals(listOf("Download" to "https://www.googleapis.com/drive/v3/files/1FileId-x?alt=media"), rows())
    }

    @Test
    fun estreamReportsEachPlaylistRequest() {
        val got = mutableListOf<Pair<Int, String?>>()
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // Records each message as its what code and its "url" string, in the order the
                // handler receives them.
                got.add(msg.what to msg.data.getString("url"))
            }
        }
        val es = ES(activity)
        es.loadingUrl(handler, "https://estream.to/embed-abc.html")
        // "embed-abc.html" is expected to be loaded as "abc.html".
        assertEquals("https://estream.to/abc.html", shadowOf(es).lastLoadedUrl)
        // Of these three requests, only the two .m3u8 ones are expected to be reported, both with
        // the ESTREAM_STREAM ordinal; the .ts segment is not.
        listOf("https://estream.to/a/index-v1.m3u8", "https://estream.to/a/seg1.ts", "https://estream.to/b/master.m3u8")
                .forEach { Host.request(es, it) }
        idle()
        val what = StreamState.ESTREAM_STREAM.ordinal
        assertEquals(listOf(what to "https://estream.to/a/index-v1.m3u8", what to "https://estream.to/b/master.m3u8"), got)
    }

    @Test
    fun lateFailureKeepsTheResults() {
        Host.serve()
        try {
            val parsing = ParsingData(activity, activity, LinkVO().apply { type = "DailyMotion"; url = "https://www.dailymotion.com/video/x7abc" })
            Host.request(newestView, "https://www.dailymotion.com/embed/video/x7abc")
            // Host.waitFor must return true once two rows are listed; only then is the late
            // failure triggered.
            assertTrue(Host.waitFor { rows().size == 2 })
            parsing.getVideoFail()
            assertEquals(2, rows().size)
            assertEquals("", activity.tvLoadingText.text.toString())
        } finally {
            // Runs even when an assertion fails, so that the server does not stay up into later
            // tests.
            Host.stopServing()
        }
    }
}
