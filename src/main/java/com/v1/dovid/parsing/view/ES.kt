/*
 * A WebView that loads a page and watches every resource request it makes. It reports each URL
 * containing ".m3u8" to the caller's Handler as a Message whose what is
 * StreamState.ESTREAM_STREAM.ordinal, with the URL under "url". The caller passes its Handler and
 * the page URL together in loadingUrl, which sets the Handler that interception reports to. Two
 * interception overrides cover newer and older API levels, and each acts only on its own range so
 * one request is reported once.
 */
package com.v1.dovid.parsing.view

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.v1.dovid.parsing.dto.StreamState

class ES:WebView {
    private val TAG = "ESTREAM"
    /**
     * Set by loadingUrl; while null, found stream URLs are silently dropped.
     */
    private var handle: Handler? = null

    constructor(context: Context): super(context) {
        this.settings.javaScriptEnabled = true
        this.settings.loadWithOverviewMode = true
        this.settings.useWideViewPort = true
        this.settings.setSupportZoom(true)
        this.settings.builtInZoomControls = false
        this.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        this.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        this.settings.domStorageEnabled = true
        this.settings.setSupportMultipleWindows(true)
        this.webChromeClient = object : WebChromeClient() {}
        this.webViewClient = object : WebViewClient() {
            // Returning true cancels every navigation the page starts itself, keeping the WebView
            // on the page given to loadingUrl.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                super.shouldOverrideUrlLoading(view, request)
                return true
            }

            // WebView calls this on a background thread, not the main thread; sending through the
            // Handler hands the URL over to the Handler's own thread.
            override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
            ): WebResourceResponse? {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val url: String = request.url.toString()
                    val what = StreamState.ESTREAM_STREAM.ordinal
                    Log.d(TAG, "current version >= LOLLIPOP, url : $url")
                    if (url.contains(".m3u8")) {
                        val bundle = Bundle()
                        bundle.putString("url", url)
                        val msg = Message()
                        msg.data = bundle
                        msg.what = what
                        handle?.sendMessage(msg)
                        Log.d(TAG, url)
                    }
                }
                // super leaves the request unchanged; its default forwards to the String overload
                // below, whose version guard keeps it from reporting the URL a second time.
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                // Acts only below Lollipop, where the request-object overload is never called.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    val what: Int = StreamState.ESTREAM_STREAM.ordinal
                    Log.d(TAG, "current version < LOLLIPOP, url : $url")
                    if (url?.contains(".m3u8")!!) {
                        val bundle = Bundle()
                        bundle.putString("url", url)
                        val msg = Message()
                        msg.data = bundle
                        msg.what = what
                        handle?.sendMessage(msg)
                        Log.d(TAG, url)
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }
        }
    }

    /**
     * Stores the handler before loading so the page's first requests can already be reported.
     */
    fun loadingUrl(handler: Handler?, url: String){
        handle = handler
        loadUrl(convertESUrl(url))
    }

    private fun convertESUrl(url: String): String{
        return url.replace("embed-","")
    }
}
