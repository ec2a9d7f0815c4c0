/*
 * Posts form fields to statistics.php and emits the raw reply body as a String Observable;
 * create() builds the Retrofit client for it.
 */
package com.v1.dovid.service.statistics

import com.v1.dovid.service.CommonService
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface StatisticsService {

    /**
     * Retrofit leaves out the search_ip field when ip is null.
     */
    @FormUrlEncoded
    @POST("statistics.php")
    fun statistics(@Field("search_url") url: String,
                   @Field("search_ip") ip: String?): Observable<String>

    companion object {
        fun create(): StatisticsService {
            // The scalars converter returns the body as a String, and the base address follows
            // dovid.server when that property is set.
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .baseUrl(CommonService.baseUrl(CommonService.SERVER_URL))
                    .build()

            return retrofit.create(StatisticsService::class.java)
        }
    }
}
