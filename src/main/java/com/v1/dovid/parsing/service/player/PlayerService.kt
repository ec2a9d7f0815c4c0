/*
 * Retrofit interface whose methods GET a page relative to a base URL and return its body as a
 * plain String, using the scalars converter and the RxJava2 call adapter. IPlayerServiceImpl calls
 * create once and adds schedulers around each method.
 */
package com.v1.dovid.parsing.service.player

import com.v1.dovid.service.CommonService
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface PlayerService {

    @GET("video/{videoId}")
    fun getDMJS(@Path("videoId") videoId: String): Observable<String>

    @GET("{videoId}?q={quality}p")
    fun getRVJS(@Path("videoId") videoId: String): Observable<String>

    /**
     * Retrofit appends quality as ?q=value and percent-encodes it, so the caller passes the bare
     * value.
     */
    @GET("{videoId}")
    fun getRVJS(@Path("videoId") videoId: String, @Query("q") quality: String): Observable<String>

    /**
     * Both arguments become path segments, giving base/videoId/videoName.
     */
    @GET("{videoId}/{videoName}")
    fun getXVJS(@Path("videoId") videoId: String, @Path("videoName") videoName: String): Observable<String>

    companion object {
        fun create(baseUrl: String): PlayerService {
            return Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .baseUrl(CommonService.baseUrl(baseUrl))
                    .build().create(PlayerService::class.java)
        }
    }
}
