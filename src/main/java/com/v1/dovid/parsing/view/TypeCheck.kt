/*
 * Loads a page in a WebView and names the video host it uses by matching substrings in the URLs of
 * the resources the page requests. A matching request sends CHECK_TYPE with the host name under
 * "type". On Lollipop and later, once more than 50 requests have passed without a match,
 * CHECK_TYPE_ETC is sent instead. Both go to the Handler given to loadingUrl, with a StreamState
 * ordinal as what. If a page finishes with no host found, it is loaded again, and checkCount keeps
 * counting across those loads.
 */
package com.v1.dovid.parsing.view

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

class TypeCheck : WebView, ILoadVideo {
    companion object {
        const val TAG_NAME = "TypeCheck"
    }

    private var handle: Handler? = null

    constructor(context: Context) : super(context) {
        getSettings().setJavaScriptEnabled(true)

        /* 일반 설정 */
        getSettings().setSupportZoom(true) // 화면 줌 사용 여부
        getSettings().setBuiltInZoomControls(false) //화면 확대 축소 사용 여부
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE) //컨텐츠 사용되는 모든 캐시 사용 여부 정의
        getSettings().setDomStorageEnabled(true) // html 5, 로컬 스토리지 관련
        getSettings().setSupportMultipleWindows(false) // 멀티 윈도우 사용 여부
        getSettings().setAllowFileAccess(true)
        getSettings().setAppCacheEnabled(true)

        getSettings().setLoadWithOverviewMode(false)
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true) // 자바스크립트 새창 띄우기 여부

        getSettings().setUseWideViewPort(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getSettings().setMediaPlaybackRequiresUserGesture(false)
        }
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        setWebChromeClient(object : WebChromeClient() {

        })
        setWebViewClient(object : WebViewClient() {
            // Counts unmatched requests only in the Lollipop-and-later path; it is never reset,
            // not even across reloads.
            private var checkCount = 0

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                super.shouldOverrideUrlLoading(view, request)
                // Returning true stops the WebView from loading the navigation it was asked about.
                return true
            }

            /**
             * 롤리팝 이후 request를 가로채서 url로 영상 타입을 판단함.
             */
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    var currentUrl = request.url.toString()
                    Log.d(TAG_NAME, "current version >= LOLLIPOP, url : $currentUrl")
                    // Every matching request sends CHECK_TYPE again; typeString was just set by
                    // checkType. Returning null lets the request load normally but skips the
                    // counter.
                    if (checkType(currentUrl)) {
                        sendMessageToView(typeString, StreamState.CHECK_TYPE.ordinal)
                        return null
                    }
                    // checkCount starts at 0 and rises by one per unmatched request. After 51
                    // unmatched requests it is 51, so the 52nd sends CHECK_TYPE_ETC, and every
                    // unmatched request after that sends it again.
                    if (checkCount > 50) {
                        sendMessageToView(typeString, StreamState.CHECK_TYPE_ETC.ordinal)
                        return null
                    }
                    checkCount++
                }
                return super.shouldInterceptRequest(view, request)
            }

            /**
             * 롤리팝 이하 request를 가로채서 url로 영상 타입을 판단함.
             */
            override fun shouldInterceptRequest(
                view: WebView?,
                url: String?
            ): WebResourceResponse? {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Log.d(TAG_NAME, "current version < LOLLIPOP, url : " + url)
                    // toString turns a null url into the text "null", which matches no host; this
                    // path has no counter, so CHECK_TYPE_ETC is never sent here.
                    if (checkType(url.toString())) {
                        sendMessageToView(typeString, StreamState.CHECK_TYPE.ordinal)
                        return null
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }

            //DailyMotion, OpenLoad, Rapidvideo, Streamango, Xvideos
            private var typeString = ""

            // Tests run in a fixed order and the first hit wins, so a URL containing both
            // dailymotion and openload is typed DailyMotion. A dailymotion URL that also contains
            // dmxleo falls through to the later checks. Matching is case-sensitive apart from the
            // two spellings of rapidvideo. typeString is never cleared, so a later miss leaves the
            // last name in place.
            private fun checkType(url: String): Boolean {
                if(url.contains("dailymotion") && !url.contains("dmxleo") ){
                    typeString = "DailyMotion"
                    return true
                } else if(url.contains("streamango")){
                    typeString = "Streamango"
                    return true
                } else if(url.contains("streamcherry")){
                    typeString = "Streamango"
                    return true
                } else if(url.contains("openload")){
                    typeString = "OpenLoad"
                    return true
                } else if(url.contains("rapidvideo") || url.contains("Rapidvideo")){
                    typeString = "Rapidvideo"
                    return true
                }else if(url.contains("xvideos")){
                    typeString = "Xvideos"
                    return true
                } else {
                    return false
                }
            }

            // For CHECK_TYPE_ETC the name is whatever typeString holds, empty unless an earlier
            // request matched.
            private fun sendMessageToView(type: String, state: Int){
                val data = Bundle()
                data.putString("type", type)
                val msg = Message()
                msg.data = data
                msg.what = state
                handle?.sendMessage(msg)
            }

            override fun onPageFinished(
                view: WebView?,
                url: String?
            ) {
                super.onPageFinished(view, url)
                // With no host found yet, the finished page is loaded again, which repeats its
                // requests and gives checkType and the counter more URLs; this happens on each
                // finish until a match.
                if(typeString == ""){
                    loadUrl(url)
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            }
        })
    }

    /**
     * handle is set before loadUrl so messages from this load reach the caller.
     */
    override fun loadingUrl(handler: Handler?, url: String){
        handle = handler
        loadUrl(url)
    }
}
