/*
 * Declares a request that sends an address and optional IP and emits the reply as text.
 */
package com.v1.dovid.service.statistics

import io.reactivex.Observable

interface IStatisticsService {
    fun statistics(url: String, ip: String?): Observable<String>
}
