/*
 * Turns a video page into its stream address. loadingUrl stores the handler and loads the page,
 * and the page's own navigations are refused. Once the page finishes loading, a script clicks and
 * plays its first video element. Every resource the page then fetches passes through checkStream,
 * and each matching request sends its own message, so one stream can be reported more than once.
 */
package com.v1.dovid.parsing.view

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.v1.dovid.parsing.dto.StreamState

/**
 * Loads an OpenLoad page and starts its player; the player's request for the video stream
 * ("/stream/") is sent to the handler as OPENLOAD_URL.
 */
class OL(context: Context): WebView(context), ILoadVideo {
    private val TAG = "OpenLoad"
    private var handle: Handler? = null

    init {
        getSettings().setJavaScriptEnabled(true)
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE)
        getSettings().setDomStorageEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets the play() call injected in onPageFinished start the video without a tap; this
            // setting exists only from API 17.
            getSettings().setMediaPlaybackRequiresUserGesture(false)
        }

        setWebViewClient(object: WebViewClient() {
            // Only the page from loadingUrl loads; its own navigations are blocked.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return true
            }

            // From Lollipop on, the base method passes the request to the string overload below,
            // so each overload checks the SDK level and every request is checked exactly once.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    checkStream(request.url.toString())
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && url != null) {
                    checkStream(url)
                }
                return super.shouldInterceptRequest(view, url)
            }

            // Clicking the player makes it request its stream.
            override fun onPageFinished(view: WebView, url: String) {
                loadUrl("javascript:(function() { var v = document.getElementsByTagName('video')[0]; if (v) { v.click(); v.play(); } })()")
            }
        })
    }

    private fun checkStream(url: String) {
        Log.d(TAG, "url : $url")
        if (url.contains("/stream/")) {
            val data = Bundle()
            data.putString("url", url)
            val msg = Message()
            msg.data = data
            msg.what = StreamState.OPENLOAD_URL.ordinal
            // With no handler set, the match is dropped; the receiver tells the kind of message
            // apart only by the StreamState ordinal.
            handle?.sendMessage(msg)
        }
    }

    override fun loadingUrl(handler: Handler?, url: String) {
        // The handler is stored before loading so the page's first requests already reach it.
        handle = handler
        loadUrl(url)
    }
}
