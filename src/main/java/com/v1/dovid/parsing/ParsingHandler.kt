/*
 * Routes stream-parsing messages to a ParsingData. Each message's what field is read as a
 * StreamState ordinal, and the matching ParsingData callback runs on the thread whose looper this
 * Handler is bound to.
 */
package com.v1.dovid.parsing

import android.os.Handler
import android.os.Message
import com.v1.dovid.parsing.dto.StreamState
import kotlin.properties.Delegates

class ParsingHandler: Handler {

    /**
     * The values are cached once so each message maps msg.what by ordinal. A what outside 0..12
     * throws ArrayIndexOutOfBoundsException.
     */
    private val streamState = StreamState.values()
    /**
     * notNull throws if read before it is set; the constructor sets it, so every handled message
     * sees it.
     */
    private var data: ParsingData by Delegates.notNull()

    constructor(parsing : IParsing){
        // Only a ParsingData works here; any other IParsing throws ClassCastException at
        // construction.
        this.data = parsing as ParsingData
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        // For example, msg.what 5 selects HD_GET_URL, the sixth entry.
        val state: StreamState = streamState.get(msg.what)

        // ESTREAM_STREAM and GO_STREAM_FAIL match no branch and are ignored.
        when(state) {
            StreamState.HD_GET_URL -> {
                // Both GET_URL states share this call and pass the state along with the message.
                data.successGetUrl(msg,state)
            }
            StreamState.HIVID_GET_URL->{
                data.successGetUrl(msg,state)
            }
            StreamState.HD_ERROR -> {
                data.errorHDVid()
            }
            StreamState.HD_STREAM -> {
                data.addAppButton(msg)
            }
            StreamState.HIVID_STREAM -> {
                data.addAppButton(msg)
            }
            StreamState.RAPIDVIDEO_STREAM -> {
                data.addAppButton(msg)
            }
            StreamState.OPENLOAD_URL -> {
                data.addAppButton(msg)
            }
            StreamState.STREAM_MC_URL -> {
                data.addAppButton(msg)
            }
            StreamState.GET_VIDEO_FAIL -> {
                data.getVideoFail()
            }
            StreamState.CHECK_TYPE -> {
                // Only the exact, case-sensitive value HDVid selects true; a missing key yields
                // null and therefore false.
                val type = msg.data.getString("type")
                if(type == "HDVid"){
                    data.executeParsing(true)
                }else{
                    data.executeParsing(false)
                }
            }
            StreamState.CHECK_TYPE_ETC -> {
                data.etcTypeNoParsing()
            }
            else -> {
            }
        }
    }

}
