/*
 * Callbacks a parser implements to receive found URLs, download-button results and load failures.
 */
package com.v1.dovid.parsing

import android.os.Message
import com.v1.dovid.parsing.dto.StreamState

interface IParsing {
    fun addAppButton(msg: Message)
    fun successGetUrl(msg: Message, state: StreamState)
    fun errorHDVid()
    fun getVideoFail()
}
