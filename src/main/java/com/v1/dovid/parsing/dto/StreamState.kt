/*
 * ParsingHandler reads these by ordinal from msg.what, so reordering or inserting entries changes
 * which branch each message reaches.
 */
package com.v1.dovid.parsing.dto

enum class StreamState {
    STREAM_MC_URL,
    OPENLOAD_URL,
    HIVID_GET_URL,
    HIVID_STREAM,
    HD_STREAM,
    HD_GET_URL,
    HD_ERROR,
    ESTREAM_STREAM,
    RAPIDVIDEO_STREAM,
    GO_STREAM_FAIL,
    GET_VIDEO_FAIL,
    CHECK_TYPE,
    CHECK_TYPE_ETC
}
