/*
 * Sends statistics through a newly built Retrofit client, does the network work on the io
 * scheduler and delivers the results on the Android main thread.
 */
package com.v1.dovid.service.statistics

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class IStatisticsServiceImpl : IStatisticsService {
    override fun statistics(url: String, ip: String?): Observable<String> {
        // Builds a new client on every call and caches nothing.
        return StatisticsService
                .create()
                .statistics(url, ip)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
