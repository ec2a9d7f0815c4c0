/*
 * Declares three calls that each fetch a player page for a video id and emit its raw text through
 * an Observable.
 */
package com.v1.dovid.parsing.service.player

import io.reactivex.Observable

interface IPlayerService {
    fun getDMSource(videoId: String):Observable<String>
    fun getRVSource(videoId: String, quality: String):Observable<String>
    fun getXVSource(videoId: String, videoName: String):Observable<String>
}
