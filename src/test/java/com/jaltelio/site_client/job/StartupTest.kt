/*
 * Tests the launcher screen. splash() starts it and advances the main clock in 500 ms steps until
 * it starts another screen, then returns that screen's class name. Without a token it moves to
 * LoginActivity and leaves mNeedUpdate false. With a token and a server version of "2" it moves to
 * MainActivity, sets mNeedUpdate and an update URL ending in the APK path. A splash destroyed
 * before the version reply arrives starts nothing, even after three more seconds.
 */
package com.jaltelio.site_client.job

import android.content.Intent
import android.os.Looper
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.activity.LoginActivity
import com.jaltelio.site_client.activity.MainActivity
import com.jaltelio.site_client.activity.SplashActivity
import com.jaltelio.site_client.utils.DataServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class StartupTest : AppTest() {

    /** Starts the launcher screen and lets its timer run out; the screen it moves on to. */
    private fun splash(): String? {
        start(SplashActivity::class.java)
        var next: Intent? = null
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // Robolectric's nextStartedActivity removes the intent it returns, so a second
            // splash() call sees only what its own splash started.
            next = shadowOf(app).nextStartedActivity
            next != null
        }
        return next?.component?.className
    }

    @Test
    fun splashGoesToLoginWithoutTokenAndToMainWithOne() {
        assertEquals(LoginActivity::class.java.name, splash())
        assertFalse(DataServer.mNeedUpdate)

        DataServer.mUserToken = "any"
        // The version is raised only for the second run, which is why mNeedUpdate flips from false
        // to true between the two checks.
        server.state().getAsJsonObject("version").addProperty("version", "2")
        assertEquals(MainActivity::class.java.name, splash())
        assertTrue(DataServer.mNeedUpdate)
        assertTrue(DataServer.mUpdateUrl.endsWith("/files/site_client.apk"))
    }

    @Test
    fun aSplashLeftBeforeTheVersionArrivesMovesOnToNothing() {
        // The splash is built, paused, stopped and destroyed while holding the lock on
        // server.state(), so any code synchronized on that object waits until the screen is gone.
        val splash = synchronized(server.state()) {
            Robolectric.buildActivity(SplashActivity::class.java).setup().also { it.pause().stop().destroy() }
        }
        settle()
        // Three seconds on the main clock let any pending timer fire; the assertions show it
        // neither revived the screen nor started another.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(splash.get().isDestroyed)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
