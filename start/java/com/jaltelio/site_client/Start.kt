/*
 * main points the app at a local stub server through system properties, runs StartApp once with
 * JUnitCore and exits with 0 or 1 depending on its result. StartApp.run loops on one pending
 * intent: it builds and shows that activity, lets the main looper run, then takes the next intent
 * the app started, so the walk follows the app's own navigation until time runs out. show prints
 * the texts that collect finds and, with native graphics, draws the decor view to a numbered PNG.
 */
package com.jaltelio.site_client

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts the app the way a device would, with Robolectric as its host: the stub server on a free
 * local port, the manifest's launcher activity from the launcher intent, then each activity the
 * app moves on to by itself, for [SECONDS] seconds. Prints every screen's visible texts and, where
 * native graphics load (Linux x86_64), saves a PNG of it to target/screens/.
 */
const val SECONDS = 12

/**
 * Only Linux on amd64 or x86_64 counts as able to load native graphics; elsewhere LEGACY mode is
 * used and screenshots are skipped.
 */
val nativeGraphics = System.getProperty("os.name") == "Linux" &&
        System.getProperty("os.arch") in setOf("amd64", "x86_64")

fun main() {
    // Set before runClasses, because Robolectric reads the graphics mode when its environment
    // starts.
    System.setProperty("robolectric.graphicsMode", if (nativeGraphics) "NATIVE" else "LEGACY")
    if (!nativeGraphics) println("Native graphics cannot load on ${System.getProperty("os.arch")}: no screenshots, texts only.")
    // Port 0 lets the server pick a free port; the real address comes from server.url().
    val server = StubServer.start(0)
    System.setProperty("app.service.url", server.url())
    System.setProperty("order.service.url", server.url())
    System.setProperty("agreement.url", server.url() + "agreement/privacy.html")
    System.setProperty("notice.url", server.url() + "notify")
    println("Stub server at ${server.url()}")
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    server.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * A 360 by 640 dp screen at xhdpi (2 px per dp) fixes the size of layouts and screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    /**
     * Numbers screenshots in the order the screens were shown.
     */
    private var shots = 0

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent from the manifest. If it is null, no activity is built and the loop
        // only waits.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val end = System.currentTimeMillis() + SECONDS * 1000
        while (System.currentTimeMillis() < end) {
            intent?.let {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(it.component!!.className) as Class<out Activity>
                // setup takes the activity through create, start and resume and makes it visible.
                // Shown activities are never destroyed here, so earlier screens stay alive.
                show(Robolectric.buildActivity(type, it).setup().get())
            }
            // The real sleep gives work on other threads, such as stub server replies, time to
            // finish. idleFor then moves the main looper's clock 100 ms on, so delayed posts fall
            // due.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Takes the oldest intent started since the last call, or null. Only one is taken per
            // round, so intents started together are shown in later rounds.
            intent = shadowOf(app).nextStartedActivity
        }
    }

    private fun show(activity: Activity) {
        // Runs queued main-thread work first, so the texts that are set after layout are present.
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.javaClass.simpleName}")
        val texts = ArrayList<String>()
        collect(activity.window.decorView, texts)
        // A dialog has its own window, so the latest one still showing is searched too.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.let { collect(it.decorView, texts) }
        texts.forEach { println("   $it") }
        if (!nativeGraphics) return
        val root = activity.window.decorView
        // coerceAtLeast(1) because createBitmap rejects a zero width or height, which a view
        // without layout would have.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/${++shots}-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (screen saved to $file)")
    }

    private fun collect(view: View, texts: MutableList<String>) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown) return
        if (view is TextView && (view.text.isNotBlank() || !view.hint.isNullOrBlank())) {
            // An empty field is listed by its hint, in brackets.
            texts.add(if (view.text.isNotBlank()) view.text.toString() else "[${view.hint}]")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
