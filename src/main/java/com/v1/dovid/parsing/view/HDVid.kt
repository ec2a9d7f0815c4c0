/*
 * Chooses which player WebView to build from the embed URL: a Hivid for hivid.net watch pages, a
 * GD for any other. It keeps that view in a shared companion field so loadingUrl can start the
 * load later; initWebview must run before loadingUrl.
 */
package com.v1.dovid.parsing.view

import android.content.Context
import android.os.Handler
import android.webkit.WebView

class HDVid(context: Context){
    companion object{
        /**
         * Shared by all HDVid instances and overwritten by each initWebview call; calling
         * loadingUrl before any initWebview throws UninitializedPropertyAccessException.
         */
        lateinit var loadVideo: ILoadVideo
    }
    var context: Context = context

    /**
     * Init class Hivid/Gd
     * */
    fun initWebview(url: String): WebView{
        return if (isHivid(url)) { Hivid(context).also { loadVideo = it } }
                else { GD(context).also { loadVideo = it } }
    }

    /**
     * Check is hivid/gd url
     * */
    private fun isHivid(url: String): Boolean = url.contains("hivid.net/watch.php")

    /**
     * Load url embed
     * */
    fun loadingUrl(handler: Handler, url: String){
        loadVideo.loadingUrl(handler, url)
    }
}
