/*
 * Runs the whole download path: a Streamango search, page requests simulated on the app's web
 * views, a tap on the single result row, and FileDownloader saving the file into Downloads/DoVid
 * through the service that Host binds. The tests check a finished download and the screens around
 * it, a second download of the same file, a missing file, and a download that is paused when the
 * activity is destroyed and finishes in a new activity. The files come from Host's local server or
 * from a slow server made in the test.
 */
package com.v1.dovid

import android.os.Environment
import android.view.View
import com.liulishuo.filedownloader.model.FileDownloadStatus
import com.sun.net.httpserver.HttpServer
import com.v1.dovid.parsing.view.TypeCheck
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Built and set up once per test instance; activity always reads this controller's current
     * instance.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()
    /**
     * Cast to the app class to read downStatus, FileDownloader's last status as the app records
     * it.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AppDoVid
    private val big = File(Host.videos, "big.mp4")
    private val folder get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DoVid")

    init {
        Host.bindDownloadService()
    }

    // A device has room for the files; Robolectric's storage reports none.
    @Before
    fun makeRoom() {
        // Registers 100,000 blocks as total, free and available for the Downloads folder.
        ShadowStatFs.registerStats(folder.parentFile, 100_000, 100_000, 100_000)
    }

    /** Searches a Streamango page that plays address, and taps the "Download" row. */
    private fun download(address: String, activity: MainActivity = this.activity) {
        Host.search(activity, "https://streamango.com/embed/abc")
        // The embed request on the first view makes the activity add a second web view; the
        // address requested on that view becomes the one row of the result list.
        Host.request(activity.webviewContainer.getChildAt(0) as TypeCheck, "https://streamango.com/embed/abc")
        assertTrue(Host.waitFor { activity.webviewContainer.childCount == 2 })
        Host.request(activity.webviewContainer.getChildAt(1) as android.webkit.WebView, address)
        assertTrue(Host.waitFor { activity.rvResult.adapter?.itemCount == 1 })
        // The RecyclerView creates its row views only after measure and layout, so the row can be
        // clicked only after this.
        activity.rvResult.measure(0, 0)
        activity.rvResult.layout(0, 0, 480, 2000)
        activity.rvResult.getChildAt(0).performClick()
    }

    private fun waitForToast(text: String) = assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == text })

    @Test
    fun tappedRowIsDownloadedAndShown() {
        download("${Host.base}/files/big.mp4")
        assertEquals(View.VISIBLE, activity.downloadView.visibility)
        waitForToast("Successful Downloaded.")
        assertArrayEquals(big.readBytes(), File(folder, "big.mp4").readBytes())
        assertEquals("big.mp4", activity.titleTextView.text.toString())
        assertEquals("COMPLETED", activity.progressTextView.text.toString())
        // 300,000 bytes is the size of big.mp4 in Host.videos.
        assertTrue(activity.etaTextView.text.contains("total: 300,000 Byte"))
        assertTrue(activity.downloadSpeedTextView.text.matches(Regex("\\d+KB/s")))
        assertEquals("", activity.searchVideo.text.toString())

        activity.btnOtherSearch.performClick()
        assertEquals(View.VISIBLE, activity.mainView.visibility)
        assertEquals(View.GONE, activity.downloadView.visibility)
        assertEquals(View.GONE, activity.btnOtherSearch.visibility)
        // The finished download's row is gone from the list.
        activity.rvResult.measure(0, 0)
        activity.rvResult.layout(0, 0, 480, 2000)
        assertEquals(0, activity.rvResult.childCount)

        // A second tap on the same file gives the already-downloaded toast and shows the button
        // for another search.
        download("${Host.base}/files/big.mp4")
        waitForToast("Already Downloaded.")
        assertEquals(View.VISIBLE, activity.btnOtherSearch.visibility)
    }

    @Test
    fun missingFileShowsError() {
        download("${Host.base}/files/missing.mp4")
        assertTrue(Host.waitFor { activity.btnOtherSearch.visibility == View.VISIBLE })
        // The server has no missing.mp4, so the download ends with the ERROR status.
        assertEquals("ERROR", activity.progressTextView.text.toString())
    }

    @Test
    fun leavingPausesAndComingBackFinishes() {
        val bytes = big.readBytes()
        // Sends the file in 10 kB parts, 20 ms apart, so that the download can be left midway.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        slow.createContext("/") { ex ->
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { out ->
                for (i in bytes.indices step 10_000) {
                    out.write(bytes, i, minOf(10_000, bytes.size - i))
                    out.flush()
                    Thread.sleep(20)
                }
            }
        }
        // A cached pool serves the request on its own thread, so the 20 ms pauses do not hold up
        // other requests.
        slow.executor = Executors.newCachedThreadPool()
        slow.start()
        try {
            // The file is saved as clip.mp4, as checked below.
            download("http://127.0.0.1:${slow.address.port}/media/clip.v2.mp4")
            assertTrue(Host.waitFor { app.downStatus == FileDownloadStatus.progress })
            // Destroying the activity pauses the running download, shown by the status changing
            // from progress to paused.
            controller.pause().stop().destroy()
            assertTrue(Host.waitFor { app.downStatus == FileDownloadStatus.paused })

            // A new activity opens on the download screen straight away and carries the paused
            // download through to completion.
            val back = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertEquals(View.VISIBLE, back.downloadView.visibility)
            waitForToast("Successful Downloaded.")
            assertArrayEquals(bytes, File(folder, "clip.mp4").readBytes())
        } finally {
            slow.stop(0)
        }
    }
}
