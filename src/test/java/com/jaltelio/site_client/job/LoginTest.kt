/*
 * Walks the first run of the login screen: the privacy dialog, the login button's enabled state,
 * the consent tick, a wrong password and then a successful login. After success it checks the
 * token the server issued, the push alias and the profile fields copied into DataServer.
 * answerPrivacyDialog presses a button on the latest dialog, which must be showing.
 */
package com.jaltelio.site_client.job

import android.view.View
import cn.jpush.android.api.JPushInterface
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.LoginActivity
import com.jaltelio.site_client.activity.MainActivity
import com.jaltelio.site_client.utils.DataServer
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

class LoginTest : AppTest() {

    private fun answerPrivacyDialog(button: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(button).performClick()
    }

    @Test
    fun consentThenWrongPasswordThenLogIn() {
        // First run: the privacy dialog; declining closes the screen.
        start(LoginActivity::class.java).also {
            answerPrivacyDialog(R.id.btn_cancel)
            // Declining consent closes the login screen.
            assertTrue(it.isFinishing)
        }
        val login = start(LoginActivity::class.java)
        answerPrivacyDialog(R.id.btn_confirm)
        assertTrue(DataServer.mAgreePrivacyAgreement)

        // The login button stays disabled until both fields have text.
        assertFalse(login.findViewById<View>(R.id.btn_login).isEnabled)
        login.type(R.id.et_account, "gongdi01")
        login.type(R.id.et_password, "wrong-pwd")
        assertTrue(login.findViewById<View>(R.id.btn_login).isEnabled)

        login.click(R.id.layAgreement) // untick the consent
        login.click(R.id.btn_login)
        assertEquals("请勾选并同意《用户协议与隐私条款》", toast())

        login.click(R.id.layAgreement)
        login.click(R.id.btn_login)
        assertTrue(waitFor { toast() == "账号或密码错误" })
        assertEquals("", DataServer.mUserToken)

        // OkHttp's logger is captured during the successful login, to check that the request is
        // logged by its path while the password never appears in the log.
        val log = StringBuilder()
        val http = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { log.appendLine(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        http.addHandler(handler)
        login.type(R.id.et_password, "Gd123456")
        login.click(R.id.btn_login)
        assertTrue(waitFor { DataServer.mUserId == 3001 })
        http.removeHandler(handler)
        assertTrue(log.contains("/login"))
        assertFalse(log.contains("Gd123456"))
        next(MainActivity::class.java)
        assertTrue(login.isFinishing)
        assertTrue(server.state().getAsJsonArray("tokens").any { it.asString == DataServer.mUserToken })
        // The alias is site_ followed by the user id 3001 asserted above.
        assertEquals("site_3001", JPushInterface.getAlias())
        assertEquals("李明", DataServer.mUserNickName)
        assertEquals("gongdi01", DataServer.mUserAccount)
        assertEquals("13803710002", DataServer.mUserPhone)
        assertEquals(2001, DataServer.mUserSiteId)
        assertEquals(101, DataServer.mUserEnterpriseId)
        assertEquals("龙湖金融岛三期项目", DataServer.mUserSiteName)
    }
}
