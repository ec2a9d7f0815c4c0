/*
 * Checks MainActivity's screens under Robolectric: what the start screen shows and configures, how
 * a shared link or a typed link is taken in, the information and exit dialogs, the clear icon of
 * the search field, and the time and speed strings of Utils. Each test gets its own activity.
 * Dialog clicks are followed by idling the main looper so their posted dismissals and finishes
 * take effect before the asserts.
 */
package com.v1.dovid

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.ads.AdView
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection
import com.liulishuo.filedownloader.download.CustomComponentHolder
import com.v1.dovid.custom.SearchEditText
import com.v1.dovid.parsing.view.TypeCheck
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URLConnection

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * JUnit makes a new instance per test and the delegate is lazy, so every test builds one
     * activity through setup (create, start, resume, visible) on first use.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /**
     * The button's click handler reads the field, so the text must be set first.
     */
    private fun search(text: String) {
        activity.searchVideo.setText(text)
        activity.btnSearch.performClick()
    }

    /**
     * The most recently shown dialog; the cast fails if the activity shows a dialog of another
     * AlertDialog class.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun startShowsTheSearchScreen() {
        assertEquals(View.VISIBLE, activity.mainView.visibility)
        assertEquals(View.GONE, activity.downloadView.visibility)
        assertTrue(activity.searchVideo.isShown && activity.btnSearch.isShown && activity.btnInformation.isShown)
        assertTrue(activity.topAdView is AdView && activity.topAdView.isShown)
        // Starting the activity already asks for storage permission.
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val connection = CustomComponentHolder.getImpl().createConnection("http://127.0.0.1/")
        // FileDownloader keeps its URLConnection in a private field, read by reflection to check
        // the 15 s connect and read timeouts set at start; the test breaks if that field is
        // renamed.
        val field = FileDownloadUrlConnection::class.java.getDeclaredField("mConnection").apply { isAccessible = true }
        val urlConnection = field.get(connection) as URLConnection
        assertEquals(15_000, urlConnection.connectTimeout)
        assertEquals(15_000, urlConnection.readTimeout)
    }

    @Test
    fun sharedLinkFillsTheField() {
        val app = RuntimeEnvironment.getApplication()
        val link = "https://www.dailymotion.com/video/x7abc"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("dovid://share?url=" + Uri.encode(link))).setPackage(app.packageName)
        val component = intent.resolveActivity(app.packageManager)
        assertEquals(MainActivity::class.java.name, component.className)
        val shared = Robolectric.buildActivity(MainActivity::class.java, intent.setComponent(component)).setup().get()
        assertEquals(link, shared.searchVideo.text.toString())
    }

    @Test
    fun searchChecksTheLink() {
        // Three outcomes in turn: text that is no URL gives a toast, a URL of a site with no
        // parser gives the fail text, and both add no web view. A Dailymotion link shows the
        // loading text and adds a TypeCheck view.
        search("not a url")
        assertEquals(activity.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.webviewContainer.childCount)

        search("https://example.com/v/1")
        assertEquals(activity.getString(R.string.video_download_fail), activity.tvLoadingText.text.toString())
        assertEquals(0, activity.webviewContainer.childCount)

        search("https://www.dailymotion.com/video/x7abc")
        assertEquals(activity.getString(R.string.loading_text), activity.tvLoadingText.text.toString())
        assertTrue(activity.webviewContainer.getChildAt(0) is TypeCheck)
    }

    @Test
    fun keyboardSearchParsesTheLinksInsideAWrapperLink() {
        // The field holds a wrapper link with two links inside. The search key of the keyboard
        // triggers the same search as the button, and only the Dailymotion link gets a web view;
        // the example.com one adds nothing.
        activity.searchVideo.setText("https://wrap.example/go?to=https://www.dailymotion.com/video/x7abc&ref=https://example.com/v/1")
        activity.searchVideo.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        assertEquals(1, activity.webviewContainer.childCount)
        assertEquals("https://www.dailymotion.com/video/x7abc", shadowOf(activity.webviewContainer.getChildAt(0) as TypeCheck).lastLoadedUrl)
    }

    @Test
    fun infoDialogOpensAndCloses() {
        activity.btnInformation.performClick()
        val info = dialog()
        assertTrue(info.isShowing)
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dismissal is posted, so the looper must run before the dialog reports it is closed.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(info.isShowing)
    }

    @Test
    fun backAsksBeforeLeaving() {
        // The negative answer keeps the activity; asking again and taking the positive answer
        // finishes it.
        activity.onBackPressed()
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        val exit = dialog()
        assertTrue(exit.isShowing)
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun utilsFormatsTimeAndSpeed() {
        // Worked examples: 3,725,000 ms is 3725 s, i.e. 3600 + 120 + 5, shown as 1 h 2 min 5 s;
        // 59,999 ms truncates to 59 s; any negative value gives an empty string. Speeds divide by
        // 1000, so 1,500,000 becomes 1.5 MB/s, 2,250 becomes 2.25 KB/s, and 999 stays in bytes.
        assertEquals("1 h 2 min 5 s", Utils.getETAString(activity, 3_725_000))
        assertEquals("2 min 5 s", Utils.getETAString(activity, 125_000))
        assertEquals("59 s", Utils.getETAString(activity, 59_999))
        assertEquals("", Utils.getETAString(activity, -1))
        assertEquals("1.5 MB/s", Utils.getDownloadSpeedString(activity, 1_500_000))
        assertEquals("2.25 KB/s", Utils.getDownloadSpeedString(activity, 2_250))
        assertEquals("999 bytes/s", Utils.getDownloadSpeedString(activity, 999))
        assertEquals("", Utils.getDownloadSpeedString(activity, -1))
    }

    @Test
    fun clearIconShowsWhileFocusedWithTextAndClears() {
        val field = activity.searchVideo
        assertTrue(field.requestFocus())
        // Index 2 is the right-hand compound drawable, where the clear icon sits.
        assertNull(field.compoundDrawables[2])
        field.setText("abc")
        assertTrue(field.compoundDrawables[2] != null)
        field.error = "bad"
        // A point just inside the right padding edge lies on the icon; lifting the finger there
        // clears the text and the error and hides the icon.
        val x = field.width - field.paddingRight - 1f
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5f, 0))
        assertEquals("", field.text.toString())
        assertNull(field.error)
        assertNull(field.compoundDrawables[2])
        field.setText("d")
        // Losing focus hides the icon even though the field still has text.
        activity.btnSearch.requestFocus()
        assertNull(field.compoundDrawables[2])

        // A field that was never focused shows no icon, and a tap at its right edge keeps the text.
        val unfocused = SearchEditText(activity, null).apply { setText("abc"); layout(0, 0, 400, 100) }
        // In the 400-pixel-wide layout, x = 399 minus the right padding is the spot where a
        // focused field would clear.
        unfocused.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 399f - unfocused.paddingRight, 5f, 0))
        assertEquals("abc", unfocused.text.toString())
    }
}
