package com.v1.dovid

import android.view.View
import com.v1.dovid.parsing.view.TypeCheck
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun searchChecksTheLink() {
        val activity = start()
        assertEquals(View.VISIBLE, activity.mainView.visibility)
        activity.searchVideo.setText("not a url")
        activity.btnSearch.performClick()
        assertEquals(activity.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast())
        activity.searchVideo.setText("https://www.dailymotion.com/video/x7abc")
        activity.btnSearch.performClick()
        assertEquals(activity.getString(R.string.loading_text), activity.tvLoadingText.text.toString())
        assertTrue(activity.webviewContainer.getChildAt(0) is TypeCheck)
    }
}
