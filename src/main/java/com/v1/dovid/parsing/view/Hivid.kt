package com.v1.dovid.parsing.view

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.v1.dovid.parsing.dto.StreamState

/**
 * Loads a hivid.net watch page. Its player embeds the video from Google Drive; that request
 * carries the file id and is sent as HIVID_GET_URL, and extractFileId turns the id into the
 * Drive API download address, sent as HIVID_STREAM.
 */
class Hivid(context: Context): WebView(context), ILoadVideo {
    private val TAG = "Hivid"
    private var handle: Handler? = null
    private val fileIdPattern = Regex("drive\\.google\\.com/file/d/([^/?#]+)")

    init {
        getSettings().setJavaScriptEnabled(true)
        getSettings().setDomStorageEnabled(true)

        setWebViewClient(object: WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return true
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    checkFileId(request.url.toString())
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && url != null) {
                    checkFileId(url)
                }
                return super.shouldInterceptRequest(view, url)
            }
        })
    }

    private fun checkFileId(url: String) {
        Log.d(TAG, "url : $url")
        if (fileIdPattern.containsMatchIn(url)) {
            sendMessageToView(url, StreamState.HIVID_GET_URL.ordinal)
        }
    }

    private fun sendMessageToView(url: String, what: Int) {
        val data = Bundle()
        data.putString("url", url)
        val msg = Message()
        msg.data = data
        msg.what = what
        handle?.sendMessage(msg)
    }

    override fun loadingUrl(handler: Handler?, url: String) {
        handle = handler
        loadUrl(url)
    }

    /**
     * Sends the download address of the Drive file that url names; a url without a file id is
     * reported as HD_ERROR.
     */
    fun extractFileId(url: String) {
        val fileId = fileIdPattern.find(url)?.groupValues?.get(1)
        if (fileId == null) {
            sendMessageToView(url, StreamState.HD_ERROR.ordinal)
        } else {
            sendMessageToView("https://www.googleapis.com/drive/v3/files/$fileId?alt=media", StreamState.HIVID_STREAM.ordinal)
        }
    }
}
