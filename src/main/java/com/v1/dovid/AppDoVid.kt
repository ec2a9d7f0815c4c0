/*
 * Sets up the FileDownloader library once when the process starts, with 15-second connect and read
 * timeouts (15_000 ms), and keeps mutable fields for a single download's id, file name, URL and
 * status on the application object.
 */
package com.v1.dovid

import android.app.Application

import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection

class AppDoVid : Application() {
    var taskId: Int = -1
    var downFilename: String = ""
    var downUrl: String = ""
    var downStatus: Byte? = null

    override fun onCreate() {
        super.onCreate()
        FileDownloader.setupOnApplicationOnCreate(this)
            .connectionCreator(FileDownloadUrlConnection.Creator(FileDownloadUrlConnection.Configuration()
                .connectTimeout(15_000)
                .readTimeout(15_000)))
            .commit()
    }

}
