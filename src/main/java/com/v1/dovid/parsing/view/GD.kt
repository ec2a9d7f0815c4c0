/*
 * A WebView that opens a gdriveplayer-style embed page, lets it play muted, and watches every
 * resource request to report progress to a caller's Handler. It sends a download-page URL as
 * HD_GET_URL, an error page or clip as HD_ERROR, and a video or Drive file URL as HD_STREAM. A
 * main-frame load failure is sent as GO_STREAM_FAIL. loadingUrl starts the embed flow and
 * loadingDownloadUrl loads a download page; once downloadUrl is set, download-page URLs are no
 * longer reported. Each message carries the URL under "url", or the error text under "error".
 */
package com.v1.dovid.parsing.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.v1.dovid.parsing.dto.StreamState

class GD: WebView, ILoadVideo {
    private val TAG = "Gdrive"
    /**
     * The last URL given to loadingUrl or seen by onPageFinished; onPageFinished compares against
     * it to tell a new page from one it already handled.
     */
    private var streamUrl: String = ""
    private var handle: Handler? = null
    /**
     * While empty, a request to the download page is reported as HD_GET_URL; after
     * loadingDownloadUrl sets it, such requests pass through unreported.
     */
    private var downloadUrl: String = ""

    constructor (context: Context) : super(context) {
        this.settings.javaScriptEnabled = true
        this.settings.setSupportZoom(true)
        this.settings.builtInZoomControls = false
        this.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        this.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        this.settings.domStorageEnabled = true
        this.settings.setSupportMultipleWindows(false)
        this.settings.allowFileAccess = true
        this.settings.setAppCacheEnabled(true)
        this.settings.loadWithOverviewMode = false
        this.settings.javaScriptCanOpenWindowsAutomatically = true
        this.settings.useWideViewPort = false
        // Lets the jwplayer play() call injected in onPageFinished start playback without a user
        // tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.settings.mediaPlaybackRequiresUserGesture = false
        }
        // Sets this view to a hardware layer.
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        this.webChromeClient = object : WebChromeClient() {
        }
        this.webViewClient = object : WebViewClient() {
            // Returning true cancels every navigation the page starts itself; loadUrl calls made
            // by this class are not passed through here.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                super.shouldOverrideUrlLoading(view, request)
                return true
            }

            // Runs on a WebView background thread; apart from the early return for the download
            // page, the checks are independent, so one URL can send more than one message.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val url: String = request.url.toString()
                    Log.d(TAG, "current version >= LOLLIPOP, url : $url")
                        // The download page; returning null lets WebView load the request
                        // normally.
                        if (downloadUrl == "" && url.contains("gdrivecdn.us/drive/index.php")) {
                            sendMessageToView(url, StreamState.HD_GET_URL.ordinal)
                            return null
                        }
                    // The error page or clip is reported, but the request still loads afterwards.
                    if (url.contains("zeydhan.me/drive/error.mp4") || url.contains("gdriveplayer.us/error.php")) {
                        sendMessageToView(url, StreamState.HD_ERROR.ordinal)
                    }
                    // Matches direct media or Drive file requests, e.g. a
                    // googlevideo.com/videoplayback URL, and reports them as HD_STREAM every time
                    // they are requested.
                    if (url.contains("e=download") ||
                            url.contains("googlevideo.com/videoplayback") ||
                            url.contains("googleapis.com/drive/v3/files")) {
                        sendMessageToView(url, StreamState.HD_STREAM.ordinal)
                    }
                }
                // Leaves the response to WebView; super forwards to the String overload, whose
                // version guard stops a second report.
                return super.shouldInterceptRequest(view, request)
            }

            @SuppressLint("ObsoleteSdkInt")
            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                // Acts only below Lollipop; here the download page is matched on a different host
                // from the one the newer overload checks.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Log.d(TAG, "current version < LOLLIPOP, url : $url")
                    if (downloadUrl == "") {
                        if (url!!.contains("zeydhan.me/drive/index.php")) {
                            sendMessageToView(url, StreamState.HD_GET_URL.ordinal)
                            return null
                        }
                    }
                    if (url!!.contains("zeydhan.me/drive/error.mp4") || url.contains("gdriveplayer.us/error.php")) {
                        sendMessageToView(url, StreamState.HD_ERROR.ordinal)
                    }
                    if (url.contains("e=download") ||
                            url.contains("googlevideo.com/videoplayback") ||
                            url.contains("googleapis.com/drive/v3/files")) {
                        sendMessageToView(url, StreamState.HD_STREAM.ordinal)
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }

            // Wraps the URL under "url" in a Message with the given what; with no Handler set the
            // message is dropped.
            private fun sendMessageToView(url: String?, what: Int) {
                val bundle = Bundle()
                bundle.putString("url", url)
                val msg = Message()
                msg.data = bundle
                msg.what = what
                handle?.sendMessage(msg)
            }

            // Each finished load is compared with streamUrl: a new URL is stored and loaded again,
            // and a finish for the URL already stored runs a script that mutes jwplayer and starts
            // it. E.g. after loadingUrl(A), finishing A runs the script at once; after
            // loadingDownloadUrl(D), finishing D stores D and reloads it, and the second finish
            // runs the script.
            override fun onPageFinished(view: WebView, url: String) {
                when {
                    streamUrl != url -> {
                        // First time convert link
                        streamUrl = url
                        loadUrl(streamUrl)
                    }
                    else ->
                        // Mute and start the player
                        loadUrl("javascript:(function() { jwplayer().setVolume(0); jwplayer().play(); })()")
                }
            }

            // Report the load failure to the handler
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only the page's own failure fails the stream; a subresource's is not sent.
                if (request?.isForMainFrame != true) return
                val bundle = Bundle()
                // A null error sends the text "null".
                bundle.putString("error", error?.description.toString())
                val msg = Message()
                msg.data = bundle
                msg.what = StreamState.GO_STREAM_FAIL.ordinal
                handle?.sendMessage(msg)
            }
        }
    }

    /**
     * Load gd embed url
     * */
    override fun loadingUrl(handler: Handler?, url: String){
        // The handler is replaced on each call, so only the latest caller receives messages.
        handle = handler
        // Turns the scheme-relative "//gdriveplayer.us..." into an https URL, in place of any
        // earlier one.
        streamUrl = ""
        if (url.startsWith("//gdriveplayer.us")) {
            streamUrl += "https:"
        }
        streamUrl += url
        // streamUrl already equals the loaded URL, so when this page finishes, onPageFinished runs
        // the play script instead of reloading.
        loadUrl(streamUrl)
    }

    /**
     * Load gd attach download url
     * */
    fun loadingDownloadUrl(handler: Handler?, url: String){
        handle = handler
        // Setting this before loading stops later download-page requests from being reported as
        // HD_GET_URL.
        downloadUrl = url
        loadUrl(downloadUrl)
    }
}
