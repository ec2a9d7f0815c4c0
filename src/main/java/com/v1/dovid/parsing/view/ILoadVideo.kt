package com.v1.dovid.parsing.view

import android.os.Handler

/**
 * A web view that loads a video page and reports what it finds to the handler.
 */
interface ILoadVideo {
    fun loadingUrl(handler: Handler?, url: String)
}
