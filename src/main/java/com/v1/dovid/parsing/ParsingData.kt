/*
 * Resolves a video page link into a list of LinkVO choices and reports them to an IResultParsing.
 * Construction immediately loads the URL in a TypeCheck WebView. executeParsing then routes by
 * site: some sites are fetched by subscribed requests whose results go into types, while others
 * load in a WebView whose handler is passed to the loader. All routes share the types list and the
 * single webView field. Most routes report through convertResult, emptyResult or failedHDVid.
 */
package com.v1.dovid.parsing

import android.content.Context
import android.os.Message
import android.util.Log
import android.webkit.WebView
import com.v1.dovid.R
import com.v1.dovid.parsing.dto.SelectLinkType
import com.v1.dovid.parsing.dto.SiteType
import com.v1.dovid.parsing.dto.StreamState
import com.v1.dovid.parsing.model.LinkVO
import com.v1.dovid.parsing.model.ShowVO
import com.v1.dovid.parsing.view.DM
import com.v1.dovid.parsing.view.GD
import com.v1.dovid.parsing.view.HDVid
import com.v1.dovid.parsing.view.Hivid
import com.v1.dovid.parsing.view.ILoadVideo
import com.v1.dovid.parsing.view.OL
import com.v1.dovid.parsing.view.RV
import com.v1.dovid.parsing.view.SMC
import com.v1.dovid.parsing.view.TypeCheck
import com.v1.dovid.parsing.view.XV
import kotlin.properties.Delegates

class ParsingData(ctx: Context, result: IResultParsing, link: LinkVO) : IParsing {
    private val TAG = "ParsingData"

    /**
     * Built around this parser and handed to each WebView loader's loadingUrl call.
     */
    private val handler: ParsingHandler = ParsingHandler(this)
    /**
     * notNull delegates throw if read before assignment; init sets these three before checkUrl
     * runs.
     */
    private var context: Context by Delegates.notNull()
    private var view : IResultParsing by Delegates.notNull()
    private var video : LinkVO by Delegates.notNull()

    /**
     * Most routes append here. getXVUrl and completeRVQualityUrl replace the list object instead.
     */
    private var types = mutableListOf<LinkVO>()

    /**
     * Set after the first executeParsing and never cleared, so later calls return early.
     */
    private var isParsing = false
    /**
     * Holds the latest WebView. checkUrl, getHDUrl, getOLUrl and getSMCUrl each replace it, and
     * stopLoadingWebView and getDownloadUrl act on whichever is current.
     */
    private var webView : WebView by Delegates.notNull()

    private var showVO = ShowVO()
    init {
        context = ctx
        view = result
        video= link
        // Runs at construction, so webView is assigned before any teardown method can read it.
        checkUrl(this.context, video.url)
    }

    fun executeParsing(isHd : Boolean) {
        if (isParsing) {
            return
        }
        // Mutates the caller's LinkVO, since video is the same object that was passed in.
        video.type = if (isHd) "HDVid" else video.type

        if (isPossiblePlayer(video.type)) {
            getUrlForPlayer(context, video.url, video.type)
        } else {
            view.emptyResult("init ${context.getString(R.string.loading_fail)}")
        }

        // Set even when the type is unsupported, so a failed dispatch cannot be retried on this
        // instance.
        isParsing = true
    }

    fun etcTypeNoParsing() {
        stopLoadingWebView()
        view.removeWebView()
        view.emptyResult(context.getString(R.string.loading_fail))
    }

    private fun isPossiblePlayer(type : String) : Boolean {
        return type == "DailyMotion" || type == "Rapidvideo" || type == "HDVid" || type == "Streamango" || type == "OpenLoad" || type == "Xvideos"
    }

    /**
     * Can run several times in one parse. For example, each failed per-quality request triggers it
     * again.
     */
    internal fun convertResult() {
        if (types.size == 0) {
            view.emptyResult("convertResult ${context.getString(R.string.loading_fail)}")
        } else {
            view.resultTypes(types)
        }
    }

    private fun initLinkVO(type : String, linkType : SelectLinkType, url : String  = "") {
        val linkVO = LinkVO().apply {
            this.type = type
            this.url = url
            this.linkType = linkType
        }
        types.add(linkVO)
    }

    /**
     * Placeholder with no url. addAppButton later fills it in while the list has at most one
     * entry.
     */
    private fun addTempTypeVO() {
        val linkVO = LinkVO().apply {
            this.type = "Download"

        }
        types.add(linkVO)
    }

    private fun getUrlForPlayer(context: Context, url: String, type: String) {
        // Only NullPointerException is caught here; other exceptions propagate to the caller.
        try {
            // checkType matches URL text first, so type matters only for HDVid. SITE_ES is
            // detected but falls to else and reports empty.
            when (checkType(url, type)) {
                SiteType.SITE_DM ->             getDMUrl(url)
                SiteType.SITE_RV ->             getRVUrl(url)
                // WebView routes seed the placeholder first so addAppButton has a types[0] to
                // overwrite.
                SiteType.SITE_HD ->{addTempTypeVO()
                                                getHDUrl(context, url)}
                SiteType.SITE_SM, SiteType.SITE_SC -> {addTempTypeVO()
                                                       getSMCUrl(context, url)}
                SiteType.SITE_OL ->{addTempTypeVO()
                                                        getOLUrl(context, url)}
                SiteType.SITE_XV ->            getXVUrl(url)
                else -> view.emptyResult("getUrlForPlayer ${context.getString(R.string.loading_fail)}")
            }
        } catch (e: NullPointerException) {
            Log.e(TAG, String.format("checkType NullPointerException : %s", e.toString()))
        }
    }

    private fun getOLUrl(context: Context, url: String) {
        webView = OL(context)
        loadUrl(webView as OL, url)
    }

    private fun getSMCUrl(context: Context, url: String) {
        webView =  SMC(context)
        loadUrl(webView as SMC, url)
    }

    private fun checkUrl(context: Context, url:String) {
        webView = TypeCheck(context)
        view.addWebView(webView)
        (webView as TypeCheck).loadingUrl(handler, url)
    }

    /**
     * The WebView comes from initWebview, and the progress text is shown after loading starts.
     */
    private fun getHDUrl(context: Context, url: String) {
        val hd = HDVid(context)
        webView = hd.initWebview(url)
        view.addWebView(webView)
        hd.loadingUrl(handler, url)
        view.progressLoadText(context.getString(R.string.loading_text))
    }

    /**
     * Sort key; the descending sorts below put higher quality first.
     */
    internal fun selector(vo: LinkVO): Int {
        return vo.quality
    }

    private fun getRVUrl(url: String) {
        val rv = RV()
        // Text after the first "/e/": a URL ending in /e/abc gives "abc". Without "/e/", [1]
        // throws.
        val id = url.split("/e/")[1]

        // The first request uses the "p" page. Direct links are reported immediately, and
        // otherwise the code falls back to per-quality requests.
        rv.getRVData(id, "p").subscribe({
            var rapidvideoList: List<LinkVO> = rv.extractData(it)
            if (rapidvideoList.isNotEmpty()) {
                rapidvideoList = rapidvideoList.sortedByDescending { selector(it) }

                for (rvo in rapidvideoList) {
                    val linkVO = LinkVO().apply {
                        // Quality 720 becomes the label "720p".
                        this.type = "${rvo.quality}p"
                        this.url = rvo.url
                    }
                    types.add(linkVO)
                }
                convertResult()
            } else {
                // no direct links; request each quality page separately
                rvLinksEmpty(rv, it, id)
            }
        },
        {
            convertResult()
            Log.e(TAG, "getRVData().subscribe error \n" + it)
        })
    }

    /**
     * Starts one request per quality without waiting; completeRVQualityUrl detects the end by
     * counting.
     */
    internal fun rvLinksEmpty(rv : RV, page : String, id : String) {
        val qualities = rv.findQualities(page, id)

        if (qualities.size > 0) {
            for (quality in qualities) {
                getRVQualitiesData(rv, id, quality, qualities)
            }
        } else {
            convertResult()
            Log.e(TAG, "getRVData() subscribe qualities size is 0")
        }
    }

    private fun getRVQualitiesData(rv: RV, id: String, quality: String, qualities: ArrayList<String>) {
        // Each success appends one link. Each failure calls convertResult at once, so a partial
        // list can be reported.
        rv.getRVData(id, "${quality}p").subscribe({
            val linkVO = rv.extractRVQualityUrl(it, quality)
            types.add(linkVO)

            completeRVQualityUrl(qualities)
        },
        {
            convertResult()
            Log.e(TAG, "getRVData() subscribe quality error \n" + it)
        })
    }

    private fun completeRVQualityUrl(qualities: ArrayList<String>) {
        // Done when types holds one entry per requested quality; for example, 3 qualities finish
        // on the third link. The RV route adds no placeholder, so the count starts at zero. A
        // failed request keeps the count short.
        if (qualities.size == types.size) {
            // With several results, the list is re-sorted by descending quality and entries with
            // idx -1 are dropped. A single result is reported unchanged.
            if (qualities.size != 1) {
                val temp = types.sortedWith(compareByDescending { selector(it) })
                types = ArrayList()
                for (vo in temp) {
                    if (vo.idx != -1) types.add(vo)
                }
            }

            convertResult()
        }
    }

    private fun getDMUrl(url: String) {
        val dm = DM()
        // The id is the text after the first "/video/"; without it, [1] throws.
        dm.getDMData(url.split("/video/")[1]).subscribe({
            val linkDTO = dm.extractJson(it)

            // A null extraction or a null array adds nothing, so convertResult reports empty.
            linkDTO?.getArrayContents()?.let {
                for (contentsVO in it) {
                    // Skips HLS playlist entries.
                    if (contentsVO.url.contains("m3u8")) continue
                    types.add(contentsVO)
                }
            }

            convertResult()
        },
        {
            convertResult()
            Log.e(TAG, "getDMData().subscribe error \n" + it)
        })
    }

    private fun getXVUrl(url: String) {
        val xv = XV()
        // Takes the first two path segments after the host: "abc/def/ghi" gives "abc" and "def".
        // With fewer than two segments, xvPath[1] throws.
        val xvPath = url.split("www.xvideos.com/")[1].split("/")

        xv.getXVData(xvPath[0], xvPath[1]).subscribe({
            types = xv.extractJson(it).toMutableList()
            convertResult()
        },
        {
            convertResult()
            Log.e(TAG, "getXVUrl().subscribe error \n" + it)
        })
    }

    /**
     * Adds the webView field, not the argument, so callers must assign the field first.
     */
    private fun loadUrl(video: ILoadVideo, url : String) {
        view.addWebView(webView)
        video.loadingUrl(handler, url)
    }

    private fun checkType(url: String, type: String): SiteType {
        // Checks run in order and the first match wins: a URL containing both "openload" and
        // "rapidvideo" yields SITE_OL.
        when {
            (url.contains("dailymotion") && !url.contains("dmxleo")) -> return SiteType.SITE_DM
            url.contains("estream") -> return SiteType.SITE_ES
            url.contains("streamango") -> return SiteType.SITE_SM
            url.contains("streamcherry") -> return SiteType.SITE_SC
            url.contains("openload") -> return SiteType.SITE_OL
            (url.contains("rapidvideo") || url.contains("Rapidvideo")) -> return SiteType.SITE_RV
        }

        // Applies only when no site string matched, and it outranks the later URL check.
        if (type == "HDVid")
            return SiteType.SITE_HD

        if (url.contains("xvideos"))
            return SiteType.SITE_XV

        return SiteType.SITE_ETC
    }

    /**
     * With at most one entry, this turns types[0] into a Download link using the message's "url"
     * string. An empty list or a missing key throws. With more entries, it only tears down the
     * WebView.
     */
    override fun addAppButton(msg:Message) {
        if (types.size <= 1) {
            types[0].type = "Download"
            types[0].url = msg.data.getString("url")!!

            convertResult()
        }

        stopLoadingWebView()
        view.removeWebView()
    }

    private fun stopLoadingWebView() {
        webView.stopLoading()
        // Blanks the page; the WebView stays attached until removeWebView.
        webView.loadUrl("about:blank")
    }

    override fun successGetUrl(msg:Message, state:StreamState) {
        stopLoadingWebView()
        // A missing "url" becomes the text "null" instead of throwing.
        getDownloadUrl(state, msg.data.getString("url").toString())
    }

    /**
     * Casts webView to the loader for the state, and any other state is ignored. A webView of
     * another class makes the cast throw.
     */
    private fun getDownloadUrl(state : StreamState, url: String) {
        if (state == StreamState.HD_GET_URL) {
            (webView as GD).loadingDownloadUrl(handler, url)
        } else if (state == StreamState.HIVID_GET_URL) {
            (webView as Hivid).extractFileId(url)
        }
    }

    /**
     * Leaves the WebView attached and reports through failedHDVid instead of emptyResult.
     */
    override fun errorHDVid() {
        stopLoadingWebView()
        view.failedHDVid("errorHDVid ${context.getString(R.string.loading_fail)}")
    }

    override fun getVideoFail() {
        // Ignored once types has more than one entry, so found links are not replaced by a failure
        // message.
        if (types.size > 1) return

        view.emptyResult("getVideoFail ${context.getString(R.string.loading_fail)}")

        stopLoadingWebView()
        view.removeWebView()
    }

}
