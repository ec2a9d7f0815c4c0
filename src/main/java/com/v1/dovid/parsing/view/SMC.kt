/*
 * Loads a stream page in a WebView, starts its first video element playing once the page finishes,
 * and watches every resource request for a URL containing ".mp4". loadingUrl stores the Handler
 * and then loads the page. The WebView callbacks report back only through that Handler, as
 * Messages whose what is a StreamState ordinal. A found URL goes out as STREAM_MC_URL with the URL
 * under "url" and is also kept in resultUrl, which the console hook reads to decide whether a
 * failed play() means GET_VIDEO_FAIL.
 */
package com.v1.dovid.parsing.view

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.v1.dovid.parsing.dto.StreamState

class SMC(context: Context): WebView(context),
    ILoadVideo {
    private val TAG = "StreamMC"
    /**
     * Null until loadingUrl runs; while it is null, the safe call drops every message.
     */
    private var handle: Handler? = null
    private var streamUrl = ""
    /**
     * Empty until the first .mp4 request is seen; each later match overwrites it, so it holds the
     * latest match.
     */
    private var resultUrl = ""

    init {
        // JavaScript must be on for the play() script injected in onPageFinished to run.
        getSettings().setJavaScriptEnabled(true)
        getSettings().setLoadWithOverviewMode(true)
        getSettings().setUseWideViewPort(true)
        getSettings().setSupportZoom(true)
        getSettings().setBuiltInZoomControls(false)
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE)
        getSettings().setDomStorageEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets the injected play() call start media without a user tap.
            getSettings().setMediaPlaybackRequiresUserGesture(false)
        }
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        setWebChromeClient(object: WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.e(TAG, consoleMessage?.message())
                // This text matches the error thrown when onPageFinished finds no video element,
                // since index 0 of an empty collection is undefined. It counts as failure only if
                // no .mp4 URL has been seen yet.
                if(consoleMessage?.message()?.contains("Uncaught TypeError: Cannot read property 'play' of undefined")!! && resultUrl == ""){
                    var msg = Message()
                    msg.what = StreamState.GET_VIDEO_FAIL.ordinal
                    handle?.sendMessage(msg)
                }
                return super.onConsoleMessage(consoleMessage)
            }
        })
        setWebViewClient(object: WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                super.shouldOverrideUrlLoading(view, request)
                // Returning true stops the WebView from loading the navigation it was asked about,
                // so the page passed to loadingUrl stays loaded.
                return true
            }

            //롤리팝, 마시멜로 이상 버전에서 호출되는 function
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    var currentUrl = request.url.toString()
                    Log.d(TAG, "current version >= LOLLIPOP, url : $currentUrl")
                    // Every request whose URL contains .mp4 anywhere, query string included, is
                    // sent. The request still goes to super, so loading is unchanged.
                    if(currentUrl.contains(".mp4")){
                        sendMessageToView(currentUrl, StreamState.STREAM_MC_URL.ordinal)
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            //currentUrl 체크 - 영상 주소를 찾음
            override fun shouldInterceptRequest(
                view: WebView?,
                url: String?
            ): WebResourceResponse? {
                // Only pre-Lollipop devices act in this overload, so each URL is reported by at
                // most one of the two versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Log.d(TAG, "current version < LOLLIPOP, url : " + url)
                    if(url?.contains(".mp4")!!) {
                        url?.run {
                            sendMessageToView(url, StreamState.STREAM_MC_URL.ordinal)
                        }
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }

            private fun sendMessageToView(url: String, state: Int){
                val data = Bundle()
                data.putString("url", url)
                // Recorded before sending, so the console hook sees it even if the Handler has not
                // delivered the message yet.
                resultUrl = url
                val msg = Message()
                msg.data = data
                msg.what = state
                handle?.sendMessage(msg)
            }

            //로딩 종료 후 - 영상 재생을 시작함.
            override fun onPageFinished(
                view: WebView,
                url: String
            ) {
                loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()")
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only the page's own failure sends GO_STREAM_FAIL; a subresource's is not sent.
                if (request?.isForMainFrame != true) return
                val data = Bundle()
                // description can be null; toString on it then gives the text "null" instead of
                // failing.
                data.putString("error", error?.description.toString())
                val msg = Message().apply {
                    this.data = data
                    what = StreamState.GO_STREAM_FAIL.ordinal
                }
                handle?.sendMessage(msg)
            }
        })

    }
    
    /**
     * handle is set before loadUrl so callbacks fired by this load can already send; streamUrl
     * keeps the requested page.
     */
    override fun loadingUrl(handler: Handler?, url: String) {
        handle = handler
        streamUrl = url
        loadUrl(streamUrl)
    }
}
