/*
 * Wraps the Retrofit PlayerService built once for one base URL. Each fetch runs its network call
 * on the RxJava io scheduler and delivers the page text on the Android main thread. The request
 * only starts when the returned Observable is subscribed.
 */
package com.v1.dovid.parsing.service.player

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class IPlayerServiceImpl(baseUrl: String):IPlayerService {
    private val playerService: PlayerService

    init {
        playerService = PlayerService.create(baseUrl)
    }

    override fun getDMSource(videoId: String): Observable<String> {
        // subscribeOn moves the HTTP call off the main thread; observeOn lets the subscriber's
        // callbacks touch views directly.
        return playerService.getDMJS(videoId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    override fun getRVSource(videoId: String, quality: String): Observable<String> {
        // The quality string goes out as the q query parameter, e.g. videoId "abc" with quality
        // "720" requests abc?q=720 under the base URL.
        return playerService.getRVJS(videoId, quality).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    override fun getXVSource(videoId: String, videoName: String): Observable<String> {
        return playerService.getXVJS(videoId, videoName).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
