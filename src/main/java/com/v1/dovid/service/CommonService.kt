package com.v1.dovid.service

object CommonService {
    const val SERVER_ROOT_URL = "https://service.example/api/fd/"
    /**
     * Must end in "/" so Retrofit accepts it as a base URL and relative paths resolve under the
     * version segment.
     */
    const val SERVER_URL = SERVER_ROOT_URL + "1.0.1/"

    /**
     * The system property "dovid.server" (e.g. http://127.0.0.1:8080), when set, takes the place of
     * the scheme and host of a remote base address; unset, the address stays as given.
     */
    fun baseUrl(url: String): String {
        val server = System.getProperty("dovid.server") ?: return url
        return server.trimEnd('/') + "/" + url.substringAfter("://").substringAfter("/")
    }
}
