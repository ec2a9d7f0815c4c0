/*
 * Builds the app's screen with a Robolectric activity started from the launcher intent or the
 * share intent, then prints the view tree depth-first. Each visible view is printed on its own
 * line, indented two spaces per level, with its resource id name or its class name, and the text
 * or hint it shows.
 */
package com.v1.dovid

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as Android would (AppDoVid, then MainActivity; with -Dlink=<link>, through the
 * shared-link intent) and prints what the screen shows. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // FileDownloader gets a binder from this call, as it does in the tests.
        Host.bindDownloadService()
        val link = System.getProperty("link")
        val app = RuntimeEnvironment.getApplication()
        val intent = if (link.isNullOrEmpty()) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse("dovid://share?url=" + Uri.encode(link))).setPackage(app.packageName)
        }
        val component = intent.resolveActivity(app.packageManager)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent.setComponent(component)).setup().get()
        println("Screen of ${component.className}:")
        show(activity.window.decorView, 0)
    }

    private fun show(view: View, depth: Int) {
        // A view that is not visible is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        // Views without an id (id -1) have no resource entry, so their class name is printed
        // instead.
        val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else view.javaClass.simpleName
        // EditText is a subclass of TextView, so it must be matched first to print its hint.
        val text = when (view) {
            is EditText -> " [${view.text}] (hint: ${view.hint})"
            is TextView -> " \"${view.text}\""
            else -> ""
        }
        println("  ".repeat(depth) + name + text)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) show(view.getChildAt(i), depth + 1)
        }
    }
}
