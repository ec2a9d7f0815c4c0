/*
 * Turns a download ETA and speed into strings from string resources, using the largest unit that
 * is at least 1; negative input gives an empty string.
 */
package com.v1.dovid

import android.content.Context

import java.text.DecimalFormat

class Utils{
    companion object {
        fun getETAString(context: Context, etaInMilliSeconds: Long): String {
            if (etaInMilliSeconds < 0) {
                return ""
            }
            // Milliseconds are cut down to whole seconds and then split into parts, e.g. 3725000
            // ms becomes 3725 s, which is 1 hr, 2 min and 5 s.
            var etaInSeconds = (etaInMilliSeconds / 1000).toInt()
            val hr = etaInSeconds / 3600
            etaInSeconds -= 3600 * hr
            val min = etaInSeconds / 60
            etaInSeconds -= 60 * min
            var etaString: String? = null
            // The hours string shows all three parts and the minutes string shows minutes and
            // seconds; otherwise only seconds are shown, including 0.
            if (hr > 0) {
                etaString = context.getString(R.string.download_eta_hrs, hr, min, etaInSeconds)
            } else if (min > 0) {
                etaString = context.getString(R.string.download_eta_min, min, etaInSeconds)
            } else {
                etaString = context.getString(R.string.download_eta_sec, etaInSeconds)
            }
            return etaString
        }

        fun getDownloadSpeedString(context: Context, downloadedBytesPerSecond: Long): String {
            if (downloadedBytesPerSecond < 0) {
                return ""
            }
            // Units are decimal (1000, not 1024), e.g. 2500000 B/s becomes 2500 kB, which is 2.5
            // MB.
            val kb = downloadedBytesPerSecond / 1000.0
            val mb = kb / 1000
            // Keeps at most two fraction digits and drops trailing zeros, so 2.50 shows as 2.5;
            // the branches below only format values of 1 or more.
            val df = DecimalFormat(".##")
            var speed: String? = null
            if (mb >= 1) {
                speed = context.getString(R.string.download_speed_mb, df.format(mb))
            } else if (kb >= 1) {
                speed = context.getString(R.string.download_speed_kb, df.format(kb))
            } else {
                // Below 1000 B/s the raw byte count is shown.
                speed = context.getString(R.string.download_speed_bytes, downloadedBytesPerSecond)
            }
            return speed
        }
    }
}
