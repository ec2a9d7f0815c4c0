/*
 * Runs the single screen that takes a video page URL, decides which supported site it belongs to,
 * hands it to ParsingData and lists the links that come back through the IResultParsing overrides.
 * Choosing a listed link starts a FileDownloader task that saves the file under the public
 * Downloads folder, and the listener callbacks drive the progress view. The download URL, status
 * and task id are kept on the AppDoVid application object, so onResume can tell whether a download
 * was left unfinished and start it again. showSearchArea and showDownloadArea switch between
 * mainView and downloadView, and the exit dialog together with isExit gates the back button.
 */
package com.v1.dovid

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.ads.MobileAds
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.model.FileDownloadStatus
import com.v1.dovid.adapter.ResultAdapter
import com.v1.dovid.adapter.ResultRow
import com.v1.dovid.parsing.IResultParsing
import com.v1.dovid.parsing.ParsingData
import com.v1.dovid.parsing.model.LinkVO
import com.v1.dovid.service.statistics.IStatisticsServiceImpl
import kotlinx.android.synthetic.main.activity_main.*
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Collections

class MainActivity : AppCompatActivity(), IResultParsing {

    /**
     * Set only by the progress callback and cleared in completed, so completed can tell a transfer
     * that reported progress from one that finished without any progress events.
     */
    private var isDownloadProgress: Boolean = false
    /**
     * Stays false until the user confirms the exit dialog; onBackPressed checks it to choose
     * between showing the dialog and leaving.
     */
    private var isExit: Boolean = false

    private var adService: AdService = AdService()
    /**
     * Application object that keeps downUrl, downStatus and taskId across activity instances;
     * assigned in onCreate before any listener or onResume reads it.
     */
    private lateinit var app: AppDoVid

    /**
     * Results of the last parsing; replaced by resultTypes, emptied when a download completes, and
     * indexed directly by rowAtPosition and goDownload.
     */
    private var links: List<LinkVO> = ArrayList()

    private var tempUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        app = applicationContext as AppDoVid

        MobileAds.initialize(this, getString(R.string.ad_init))
        // The banner uses its own new AdService instance, while the adService field serves the
        // interstitial in onResume and download.
        AdService().initAdView(this.topAdView)

        //Android 6.0 버전(마시멜로) 이상에서 퍼미션 체크
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission()) {
                requestPermission();
            }
        }

        //PERMISSION_REQUEST 체크
        checkStoragePermission()

        // 다른 url 검색 시, 버튼 메소드
        btnOtherSearch.setOnClickListener {
            showSearchArea()
            it.visibility = View.GONE
        }

        // 도움말 버튼 메소드
        btnInformation.setOnClickListener{
            val dialog = AlertDialog.Builder(this).create()
            dialog.setTitle(getString(R.string.info_dialog_title))
            dialog.setMessage(getString(R.string.info_dialog_desc))
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.info_dialog_ok), { dialogInterface, _ ->
                dialogInterface.dismiss()
            })
            dialog.show()
        }

        // edittext listener 등록
        searchVideo.setOnEditorActionListener { v, actionId, _ ->
            //when actionId == 3 이면 검색, 그 외엔 false
            when (actionId) {
                // Only the keyboard's search action is consumed; returning false for other actions
                // leaves them to the default handling.
                EditorInfo.IME_ACTION_SEARCH -> {
                    goSearch(v)
                    true
                }
                else ->
                    false
            }
        }

        // btnSearch 리스너 등록
        btnSearch.setOnClickListener {
            goSearch(searchVideo)
        }

        //딥링크를 통한 공유하기 사용시, intent 가 있는 지 확인 있다면 editText에 setting
        // The field gets the deep link's "url" query parameter. When the link has no data or no
        // such parameter, the value is null and the field ends up empty.
        if(intent != null) {
            val data: Uri? = intent.data
            val url = data?.getQueryParameter("url")
            searchVideo.setText(url)
        }
    }

    /**
     * Reports the typed text to statistics before validating it, so invalid input is reported as
     * well; a valid URL starts parsing and hides the keyboard, otherwise only a toast is shown.
     */
    private fun goSearch(v: TextView) {
        statistics()
        if (URLUtil.isValidUrl(searchVideo.text.toString())) {
            videoParsing(searchVideo.text.toString())
            v.clearFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        } else {
            Toast.makeText(this, getString(R.string.invalid_url), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Sends the search text and the device IPv4 address and only logs the outcome, so the search
     * goes on whether or not the request succeeds.
     */
    private fun statistics() {
        val service = IStatisticsServiceImpl()
        service.statistics(searchVideo.text.toString(), getIPAddress())
                .subscribe(
                        { Log.d(TAG_NAME, "$it") },
                        { Log.e(TAG_NAME, "$it") }
                )
    }

    // 루프백이 아닌 첫 번째 IPv4 주소를 반환
    fun getIPAddress(): String? {
        // Walks every interface and address in enumeration order, logging each one, and returns
        // the first address that is both non-loopback and IPv4; a device with only loopback or
        // IPv6 addresses gets null.
        val interfaces: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
        for (intf in interfaces) {
            val addrs: List<InetAddress> = Collections.list(intf.getInetAddresses())
            for (addr in addrs) {
                if (addr.isLoopbackAddress) {
                    Log.i(TAG_NAME, "${intf.getDisplayName()} (loopback) | ${addr.getHostAddress()}")
                } else {
                    Log.i(TAG_NAME, "${intf.getDisplayName()} | ${addr.getHostAddress()}")
                }
                if (!addr.isLoopbackAddress && addr is Inet4Address) {
                    return addr.getHostAddress()
                }
            }
        }
        return null
    }

    /**
     * Dispatches on the site label: unsupported links show the failure text, links that embed
     * another URL are unpacked by convert, and known sites go straight to callVideoParsing.
     */
    private fun videoParsing(url: String) {
        // 링크의 종류와 파싱방법을 분리
        val type = checkType(url)

        when (type) {
            "ETC" -> tvLoadingText.text = getString(R.string.video_download_fail)
            "SiteView" -> convert(url)
            else -> callVideoParsing(url, type)
        }
    }

    /**
     * Each query parameter whose value is itself a valid URL is checked on its own, and every
     * supported one starts a separate parsing, so a page carrying two video links triggers two;
     * unsupported or nested ones only set the failure text and the loop moves on.
     */
    private fun convert(url: String) {
        val parts = Uri.parse(url)
        val queries = parts.queryParameterNames
        for (query in queries) {
            val videoUrl = parts.getQueryParameter(query)
            if(videoUrl == null) continue
            if(URLUtil.isValidUrl(videoUrl)) {
                val type = checkType(videoUrl)
                if(type == "ETC" || type == "SiteView")  {
                    tvLoadingText.text = getString(R.string.video_download_fail)
                    continue
                }
                callVideoParsing(videoUrl, type)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        //init interstitial Ad
        adService.initInterstitialAd(this, getString(R.string.ad_front))

        //다운로드 확인
        if (FileDownloader.getImpl().isServiceConnected) {
            Log.d(TAG_NAME, "isServiceConnected is TURE")

            Log.d(TAG_NAME, "tempUrl is :: $tempUrl")

            Log.d(TAG_NAME, "download id :: ${app.taskId}")

            // Shown first so the download screen is up when a download is restarted below; the
            // finished case switches straight back to the search area.
            showDownloadArea()

            // A null status means no listener has recorded anything yet in this process; that or a
            // completed download brings back the search screen, and any other status calls
            // download again with the stored URL.
            if (app.downStatus == null || app.downStatus == FileDownloadStatus.completed) {
                // 다운로드가 끝났을 때
                showSearchArea()
            } else {
                download(app.downUrl)
            }
        } else {
            Log.d(TAG_NAME, "isServiceConnected is FALSE")
            showSearchArea()
        }
    }

    private fun showSearchArea() {
        mainView.visibility = View.VISIBLE
        downloadView.visibility = View.GONE
    }

    @SuppressLint("InflateParams")
    private fun showExitPopup() {
        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle(getString(R.string.exit_dialog_title))
        dialog.setMessage(getString(R.string.exit_dialog_desc))
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.exit_dialog_ok)) { dialogInterface, _ ->
            dialogInterface.dismiss()
            isExit = true
            onBackPressed()
        }
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.exit_dialog_cancel)) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        dialog.show()
    }
    
    /**
     * The first press opens the exit dialog; its OK button sets isExit and calls back in, which
     * then falls through to the default behaviour.
     */
    override fun onBackPressed() {
        if (!isExit) {
            showExitPopup()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // If the paused callback records its status, the next onResume sees a status other than
        // completed and calls download again.
        FileDownloader.getImpl().pauseAll()
    }

    private fun callVideoParsing(url: String, type: String) {
        // 링크의 종류와 파싱방법을 분리
        tvLoadingText.text = getString(R.string.loading_text)
        val vo = LinkVO()
        vo.type = type
        vo.url = url
        // The activity, which implements IResultParsing, is passed for both arguments; nothing is
        // returned here, and the loading text stays until one of the overrides below replaces it.
        ParsingData(this, this, vo)
    }

    private fun checkType(url: String): String {
        return when {
            url.split("http").size > 2 -> "SiteView"
            url.toLowerCase().contains("rapidvideo") -> "Rapidvideo"
            url.toLowerCase().contains("dailymotion") -> "DailyMotion"
            url.toLowerCase().contains("streamango") -> "Streamango"
            url.toLowerCase().contains("streamcherry") -> "Streamango"
            url.toLowerCase().contains("openload") -> "OpenLoad"
            url.toLowerCase().contains("xvideos") -> "Xvideos"
            else -> "ETC"
        }
    }

    /*******************************************************************************************/
    /** ***************************result 리스트뷰 관련 메소드*************************************
     */

    fun getResultSize(): Int {
        return links.size
    }

    /**
     * Only the link's type label goes into the row; position must fall within links, which
     * resultTypes replaces wholesale.
     */
    fun rowAtPosition(rowView: ResultRow, position: Int) {
        rowView.setLink(links[position].type)
    }


    /**
     * Stores the chosen URL on the application object before downloading, so onResume can start
     * the same file again later.
     */
    fun goDownload(position: Int) {
        tempUrl = links[position].url
        showDownloadArea()

        app.downUrl = tempUrl
        download(app.downUrl)
    }

    /*******************************************************************************************/
    /** *************************** 안드로이드 런타임 스토리지 퍼미션 *****************************
     */

    /**
     * Android 버전이 Marshmallow 버전 이상의 경우 동적으로 외부저장소 사용허용 권한을 체크한다.
     */
    private fun checkStoragePermission() {
        //Android 버전이 Marshmallow 버전 이상의 경우 동적으로 외부저장소 사용허용 권한을 체크한다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Marshmallow and later this asks with code 100 on every start, whatever
            // checkPermission returned earlier in onCreate.
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_PERMISSION_CODE)
        }
    }

    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private fun requestPermission(){
        // When the system says a rationale should be shown, only a toast appears and no request is
        // made with PERMISSION_REQUEST_CODE.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this,
                    "Write External Storage permission allows us to do store images. Please allow this permission in App Settings.",
                    Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_REQUEST_CODE);
        }
    }

    /*******************************************************************************************/
    /** *************************** 파일 다운로드 관련 UI 코드 **********************************
     */
    private fun download(url: String) {
        // 전면 광고 불러오기
        adService.showInterstitialAd()

        val uri: Uri = Uri.parse(url)
        // Everything after the first dot is replaced by mp4: "clip.part.webm" becomes "clip.mp4".
        // A segment without a dot is kept as it is.
        var filename: String? = uri.lastPathSegment
        if (filename != null && filename.contains(".")) {
            val arr: List<String> = filename.split(".")
            filename = "${arr[0]}.mp4"
        }

        // Files land in a subfolder of the public Downloads directory, named by the
        // download_folder_name string.
        val downloadPath = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}" +
                "/" + getString(R.string.download_folder_name) + "/" + filename
        FileDownloader.getImpl().create(url)
                .setPath(downloadPath)
                .setListener(object : FileDownloadListener() {
                    override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                        setProgressView(task.status, null)
                    }

                    override fun started(task: BaseDownloadTask?) {
                        app.downStatus = task?.status
                        setTitleView(filename!!)
                        setProgressView(task?.status, null)
                    }

                    override fun connected(task: BaseDownloadTask?, etag: String?, isContinue: Boolean, soFarBytes: Int, totalBytes: Int) {
                        // In this class the stored id is read only by the log line in onResume.
                        app.taskId = task!!.id
                    }

                    override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                        app.downStatus = task.status
                        isDownloadProgress = true
                        // Float division gives the percentage: 512 of 2048 bytes is 0.25 times
                        // 100, shown as 25 once setProgressView truncates it to Int.
                        setProgressView(task.status, soFarBytes.toFloat() / totalBytes * 100F)
                        updateProgress(soFarBytes, totalBytes, task.speed)
                    }

                    override fun blockComplete(task: BaseDownloadTask?) {}
                    override fun retry(task: BaseDownloadTask?, ex: Throwable?, retryingTimes: Int, soFarBytes: Int) {
                        app.downStatus = task?.status
                        setProgressView(task?.status, null)
                    }

                    override fun completed(task: BaseDownloadTask) {
                        app.downStatus = task.status
                        // A completion with no progress callback since the flag was last cleared
                        // shows the "Already Downloaded." message instead.
                        if (isDownloadProgress) {
                            isDownloadProgress = false
                            Toast.makeText(this@MainActivity, "Successful Downloaded.", Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@MainActivity, "Already Downloaded.", Toast.LENGTH_LONG).show()
                        }
                        setProgressView(task.status, null)

                        // The download screen stays up but now offers btnOtherSearch, whose click
                        // returns to the search area, and the search text is cleared for the next
                        // URL.
                        showDownloadArea()
                        btnOtherSearch.visibility = View.VISIBLE
                        searchVideo.setText("")
                        // Clears the results and has the list drop their rows.
                        links = ArrayList()
                        rvResult.adapter?.notifyDataSetChanged()
                    }

                    override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                        app.downStatus = task.status
                        setProgressView(task.status, null)
                    }

                    // Errors keep the download screen up and only reveal btnOtherSearch; the
                    // status saved here makes the next onResume call download again.
                    override fun error(task: BaseDownloadTask, e: Throwable) {
                        app.downStatus = task.status
                        setProgressView(task.status, null)
                        btnOtherSearch.visibility = View.VISIBLE
                        Log.e(TAG_NAME, "$e")
                    }

                    override fun warn(task: BaseDownloadTask) {
                        app.downStatus = task.status
                        setProgressView(task.status, null)
                    }
                }).start()
    }

    private fun showDownloadArea() {
        mainView.visibility = View.GONE
        downloadView.visibility = View.VISIBLE
    }

    private fun setTitleView(fileName: String) {
        val uri: Uri = Uri.parse(fileName)
        titleTextView.text = uri.lastPathSegment
    }

    /**
     * Maps the status byte to a fixed label; only the progress state uses the percentage,
     * truncated to Int, and null or unlisted statuses fall back to status_unknown.
     */
    private fun setProgressView(status: Byte?, progress: Float?) {
        when (status) {
            FileDownloadStatus.error -> progressTextView.text = "ERROR"
            FileDownloadStatus.pending -> progressTextView.text = "PENDING"
            FileDownloadStatus.paused -> progressTextView.text = "PAUSED"
            FileDownloadStatus.progress -> progressTextView.text = getString(R.string.percent_progress, progress?.toInt())
            FileDownloadStatus.completed -> progressTextView.text = "COMPLETED"
            FileDownloadStatus.connected -> progressTextView.text = "CONNECTED"
            FileDownloadStatus.warn -> progressTextView.text = "WARN"
            FileDownloadStatus.retry -> progressTextView.text = "RETRY"
            FileDownloadStatus.blockComplete -> progressTextView.text = "BLOCKCOMPLETE"
            FileDownloadStatus.started -> progressTextView.text = "START"
            else -> progressTextView.setText(R.string.status_unknown)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateProgress(sofar: Int, total: Int, speed: Int) {
        // numFormatter groups thousands with commas, so 1234567 bytes reads "1,234,567 Byte".
        etaTextView.text = "current: ${numFormatter(sofar)} Byte\ntotal: ${numFormatter(total)} Byte"
        // The speed is printed as the task reports it, with a KB/s unit.
        downloadSpeedTextView.text = String.format("%dKB/s", speed)
    }

    // comma 표시(3자리 마다)
    private fun numFormatter(num: Int): String = DecimalFormat("#,###").format(num)

    // WebView 를 숨긴 채로 컨테이너에 추가
    override fun addWebView(view: WebView) {
        view.visibility = View.GONE
        webviewContainer.addView(view)
    }

    /**
     * Removes every child of the container, not only the web view added last.
     */
    override fun removeWebView() {
        webviewContainer.removeAllViews()
    }

    override fun progressLoadText(text: String) {
        tvLoadingText.text = text
    }

    override fun failedHDVid(text: String) {
        tvLoadingText.text = text
    }

    /**
     * Clears the loading text, swaps in the new results and installs a fresh ResultAdapter built
     * on this activity; getResultSize and rowAtPosition read the links set here.
     */
    override fun resultTypes(results: MutableList<LinkVO>) {
        tvLoadingText.text = ""

        links = results

        rvResult.adapter = ResultAdapter(this)
    }

    override fun emptyResult(text: String) {
        tvLoadingText.text = text
    }

    companion object {
        /**
         * Code 1 goes with the request in requestPermission, and code 100 goes with
         * checkStoragePermission.
         */
        const val PERMISSION_REQUEST_CODE = 1
        const val STORAGE_PERMISSION_CODE = 100

        const val TAG_NAME = "MainActivity"
    }
}
