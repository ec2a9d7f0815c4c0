/*
 * Receives parser outcomes for display: link choices, failure texts, progress text, and attaching
 * or detaching the loading WebView.
 */
package com.v1.dovid.parsing

import android.webkit.WebView
import com.v1.dovid.parsing.model.LinkVO

interface IResultParsing {
    fun resultTypes(results: MutableList<LinkVO>)
    fun emptyResult(text: String)
    fun failedHDVid(text : String)
    fun addWebView(view : WebView)
    fun removeWebView()
    fun progressLoadText(text : String)
}
