/*
 * Drives account jobs end to end through the screens against the stub server: the profile screen
 * with logging out, and changing the password. Each test signs in through AppTest.signIn and then
 * opens PersonInfoActivity through person(). Each checks what the screens show and also the state
 * left behind in DataServer, in the push alias and in the server's seed.
 */
package com.jaltelio.site_client.job

import android.content.Intent
import android.view.View
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.LoginActivity
import com.jaltelio.site_client.activity.MainActivity
import com.jaltelio.site_client.activity.ModPwdActivity
import com.jaltelio.site_client.activity.PersonInfoActivity
import com.jaltelio.site_client.utils.DataServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AccountTest : AppTest() {

    private fun person() = start(PersonInfoActivity::class.java)

    @Test
    fun profileShownAndLogOutKeepsOnlyTheAccount() {
        signIn()
        val person = person()
        assertEquals("李明", person.text(R.id.tvNickName))
        assertEquals("登录账号  gongdi01", person.text(R.id.tvUserAccount))
        assertEquals("13803710002", person.text(R.id.tvUserPhone))

        // Logging out asks for confirmation in a dialog, and the test confirms it through the
        // dialog's button ids.
        person.click(R.id.btnExit)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("确定退出登录？", dialog.findViewById<TextView>(R.id.content).text.toString())
        dialog.findViewById<View>(R.id.btn_confirm).performClick()

        val login = next(LoginActivity::class.java)
        // The login screen comes with CLEAR_TASK, so nothing of the signed-in back stack survives,
        // and the profile screen finishes itself as well.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(person.isFinishing)
        assertNull(JPushInterface.getAlias())
        // The token and user id are reset, but the account name is kept so that the next login
        // screen can fill it in.
        assertEquals("", DataServer.mUserToken)
        assertEquals(0, DataServer.mUserId)
        assertEquals("gongdi01", DataServer.mUserAccount)
        // The login screen comes back with the account filled in and no privacy dialog.
        ShadowDialog.reset()
        // Restarted with the very intent the app sent, so any extras it carries reach the new
        // screen.
        val again = start(LoginActivity::class.java, login)
        assertEquals("gongdi01", again.text(R.id.et_account))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun changePasswordThenOnlyTheNewOneLogsIn() {
        signIn()
        person().click(R.id.layModePwd)
        val mod = start(ModPwdActivity::class.java, next(ModPwdActivity::class.java))
        mod.type(R.id.et_oldPwd, "Gd123456")
        mod.type(R.id.et_newPwd, "Xy987654")
        // The confirmation differs from the new password by one digit, so the submission is
        // refused on the device and the server's stored password stays the seeded one.
        mod.type(R.id.et_confirmPwd, "Xy987655")
        mod.click(R.id.btn_submit)
        assertEquals("两次输入新密码不一致", toast())
        assertEquals("Gd123456", server.state().getAsJsonObject("user").get("password").asString)

        mod.type(R.id.et_confirmPwd, "Xy987654")
        // While the path is listed in down, the server fails /editPwd, which makes the app show
        // its network error; the loading dialog must then be closed.
        server.down.add("/editPwd")
        mod.click(R.id.btn_submit)
        assertTrue(waitFor { toast() == DataServer.NETWORK_ERROR })
        assertFalse(mod.loadingDialog.isShowing)
        server.down.remove("/editPwd")
        mod.click(R.id.btn_submit)
        var loginIntent: Intent? = null
        // After a successful change the app returns to login by itself, so the test polls for the
        // started activity instead of calling next at once.
        waitFor { loginIntent = shadowOf(app).nextStartedActivity; loginIntent != null }
        assertEquals(LoginActivity::class.java.name, loginIntent?.component?.className)
        assertEquals("", DataServer.mUserToken)

        val login = start(LoginActivity::class.java, loginIntent)
        login.type(R.id.et_password, "Gd123456")
        login.click(R.id.btn_login)
        // The old password is now rejected with the server's message, and only the new one signs
        // in.
        assertTrue(waitFor { toast() == "账号或密码错误" })
        login.type(R.id.et_password, "Xy987654")
        login.click(R.id.btn_login)
        assertTrue(waitFor { DataServer.mUserToken.isNotEmpty() && login.isFinishing })
        next(MainActivity::class.java)
    }
}
