package com.v1.dovid

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.liulishuo.filedownloader.services.FileDownloadService
import com.sun.net.httpserver.HttpServer
import com.v1.dovid.parsing.model.LinkVO
import kotlinx.android.synthetic.main.activity_main.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.StubServer
import java.io.File
import java.nio.file.Files
import kotlin.random.Random

/**
 * Plays Android's and the browser engine's parts under Robolectric.
 */
object Host {
    // One service, like FileDownloader's singletons, which live on across the tests of a sandbox.
    private val downloadService by lazy {
        Robolectric.buildService(FileDownloadService.SeparateProcessService::class.java).create().get().onBind(Intent())
    }

    /** Binds FileDownloader's service as Android would; Robolectric alone answers with no binder. */
    fun bindDownloadService() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, FileDownloadService.SeparateProcessService::class.java), downloadService)
    }

    /** Runs the main looper until done() holds, for at most ten seconds. */
    fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }

    /** The page in view requests url. */
    fun request(view: WebView, url: String) {
        shadowOf(view).webViewClient.shouldInterceptRequest(view, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }

    /** Two video files of 300 and 100 kB, served by the stand-in server that the app is pointed at. */
    val videos: File by lazy {
        Files.createTempDirectory("videos").toFile().also {
            File(it, "big.mp4").writeBytes(Random.nextBytes(300_000))
            File(it, "small.mp4").writeBytes(Random.nextBytes(100_000))
        }
    }
    val record = File.createTempFile("statistics", ".log")
    private val server: HttpServer by lazy { StubServer.start(videos, 0, record) }
    val base get() = "http://127.0.0.1:${server.address.port}"

    fun serve() = System.setProperty("dovid.server", base)

    fun stopServing() = System.clearProperty("dovid.server")

    fun search(activity: MainActivity, link: String) {
        activity.searchVideo.setText(link)
        activity.btnSearch.performClick()
    }

    /** The rows that the search delivered to the activity. */
    @Suppress("UNCHECKED_CAST")
    fun links(activity: MainActivity): List<LinkVO> =
        MainActivity::class.java.getDeclaredField("links").apply { isAccessible = true }.get(activity) as List<LinkVO>
}
