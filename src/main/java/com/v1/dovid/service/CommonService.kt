package com.v1.dovid.service

object CommonService {
    const val SERVER_ROOT_URL = "https://service.example/api/fd/"
    /**
     * Must end in "/" so Retrofit accepts it as a base URL and relative paths resolve under the
     * version segment.
     */
    const val SERVER_URL = SERVER_ROOT_URL + "1.0.1/"
}
