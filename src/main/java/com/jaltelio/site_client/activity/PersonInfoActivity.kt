/*
 * Shows the signed-in user's nickname, account and phone from DataServer, and sends taps to going
 * back, opening ModPwdActivity, or a logout confirmation dialog. Logout runs only from the
 * dialog's confirm action: it removes the JPush alias, clears DataServer, and starts LoginActivity
 * as the only task.
 */
package com.jaltelio.site_client.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.gyf.immersionbar.ImmersionBar
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.site_client.R
import com.jaltelio.site_client.utils.DataServer

class PersonInfoActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).reset().init()
        setContentView(R.layout.activity_person_info)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvNickName).apply {
            text = DataServer.mUserNickName
        }
        findViewById<TextView>(R.id.tvUserAccount).apply {
            text = "登录账号  ${DataServer.mUserAccount}"
        }
        findViewById<TextView>(R.id.tvUserPhone).apply {
            text = DataServer.mUserPhone
        }
        findViewById<ImageView>(R.id.imgBack).setOnClickListener(this)
        findViewById<TextView>(R.id.btnExit).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.layModePwd).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view or any id other than these three matches no branch and does nothing.
        when (v?.id) {
            R.id.imgBack -> onBackPressed()
            R.id.btnExit -> showExitDialog()
            R.id.layModePwd -> forward(ModPwdActivity::class.java)
        }
    }

    private fun showExitDialog() {
        // The confirm callback calls exit(); the cancel callback is empty, so dismissing the
        // dialog leaves the user logged in.
        DialogUtil.showNoTitleDialog(this, "确定退出登录？", "确定", "取消",
            { exit() }, {})
    }

    private fun exit() {
        JPushInterface.deleteAlias(applicationContext, 0)
        DataServer.clearData()
        val intent = Intent(this, LoginActivity::class.java)
        // Assigning flags replaces any existing flags before the other two are added; CLEAR_TASK
        // with NEW_TASK clears the old task, so Back from the login screen cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

}
