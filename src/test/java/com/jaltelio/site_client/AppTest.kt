package com.jaltelio.site_client

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.site_client.activity.BaseActivity
import com.jaltelio.site_client.activity.LoginActivity
import com.jaltelio.site_client.activity.MainActivity
import com.jaltelio.site_client.job.SiteSteps.later
import com.jaltelio.site_client.utils.DataServer
import com.jaltelio.site_client.utils.SPUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * Base of the job tests: the app under Robolectric, talking over HTTP to one stub server per
 * sandbox (RetrofitManager reads its URL once), which every test puts back to its seed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {

    companion object {
        val server: StubServer by lazy {
            StubServer.start(0).also {
                System.setProperty("app.service.url", it.url())
                System.setProperty("order.service.url", it.url())
                System.setProperty("agreement.url", it.url() + "agreement/privacy.html")
                System.setProperty("notice.url", it.url() + "notify")
            }
        }
    }

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshState() {
        server.reset()
        // Statics of the app and its libraries outlive a test in the same sandbox.
        SPUtils.clearPreference()
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        ViewUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(ViewUtil, -1000L)
    }

    /** Lets the server answer and the main thread run what it posts, until [done] or 5 s. */
    fun waitFor(done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Waits for the requests in flight, i.e. 600 ms of network and main-thread work. */
    fun settle() {
        val end = System.currentTimeMillis() + 600
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(app, type)).setup().get().also { settle() }

    /** The next activity the app started, asserted to be of [type]. */
    fun next(type: Class<*>): Intent {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return intent
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.click(id: Int) {
        assertTrue(findViewById<View>(id).performClick())
        settle()
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** Types [name] into the screen's search field and presses Enter on it, a keyboard's editor action. */
    fun Activity.search(name: String) {
        type(R.id.etSearch, name)
        findViewById<EditText>(R.id.etSearch).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        settle()
    }

    /** The server's live record in [list] whose [key] reads [value]. */
    fun record(list: String, key: String, value: Any): JsonObject = synchronized(server.state()) {
        server.state().getAsJsonArray(list).map { it.asJsonObject }.first { it[key].asString == value.toString() }
    }

    /** The row at [position], after laying the list out on a tall phone-sized area. */
    fun RecyclerView.row(position: Int): View {
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 6000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Waits until [message] is shown, then sees the loading dialog closed and [refresh] back at rest. */
    fun BaseActivity.ended(refresh: SmartRefreshLayout, message: String) {
        assertTrue(waitFor { this@AppTest.toast() == message })
        assertFalse(loadingDialog.isShowing)
        assertTrue(waitFor { later(); refresh.state == RefreshState.None })
    }

    /** Signs in as the seeded account through the login screen, as a user does. */
    fun signIn() {
        DataServer.mReadPrivacyAgreement = true
        DataServer.mAgreePrivacyAgreement = true
        val login = start(LoginActivity::class.java)
        login.type(R.id.et_account, "gongdi01")
        login.type(R.id.et_password, "Gd123456")
        login.click(R.id.btn_login)
        waitFor { DataServer.mUserId != 0 }
        next(MainActivity::class.java)
    }
}
