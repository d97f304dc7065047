/*
 * Changes the user's password. A text watcher on each of the three fields records whether that
 * field is empty and dims or restores the submit button. Submitting checks that the new and
 * confirm fields match, then sends the old and new passwords as a map. On success the token is
 * reset and `LoginActivity` starts in a new, cleared task.
 */
package com.jaltelio.site_client.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.View

import com.jaltelio.common_library.interfaces.MyTextWatcher
import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.response.ResultModel
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_mod_password.*

class ModPwdActivity : BaseActivity(), View.OnClickListener {
    // One flag per field, each set only by its own watcher; the button is at full opacity only
    // while all three are true.
    private var hasOld: Boolean = false
    private var hasNew: Boolean = false
    private var hasNewConfirm: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mod_password)
        initView()
    }

    private fun initView() {
        tvTitle.text = "修改密码"
        imgBack.setOnClickListener(this)
        btn_submit.setOnClickListener(this)
        et_oldPwd.addTextChangedListener(mOldTextWatcher)
        et_newPwd.addTextChangedListener(mNewTextWatcher)
        et_confirmPwd.addTextChangedListener(mConfirmTextWatcher)
    }

    private val mOldTextWatcher = object : MyTextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // The field's text is read directly rather than `s`, which holds the same content.
            hasOld = !TextUtils.isEmpty(et_oldPwd.text.toString())
            if (hasOld && hasNew && hasNewConfirm){
                // Only the opacity changes and the click listener stays attached, so `onClick`
                // still runs `modPassword` whatever the fields hold.
                btn_submit.alpha = 1f
            } else {
                btn_submit.alpha = 0.5f
            }
        }
    }

    private val mNewTextWatcher = object : MyTextWatcher {
        override fun afterTextChanged(s: Editable?) {
            hasNew = !TextUtils.isEmpty(et_newPwd.text.toString())
            if (hasOld && hasNew && hasNewConfirm){
                btn_submit.alpha = 1f
            } else {
                btn_submit.alpha = 0.5f
            }
        }
    }

    private val mConfirmTextWatcher = object : MyTextWatcher {
        override fun afterTextChanged(s: Editable?) {
            hasNewConfirm = !TextUtils.isEmpty(et_confirmPwd.text.toString())
            if (hasOld && hasNew && hasNewConfirm){
                btn_submit.alpha = 1f
            } else {
                btn_submit.alpha = 0.5f
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgBack -> onBackPressed()
            R.id.btn_submit -> {
                closeInputKeyboard(v)
                modPassword()
            }
        }
    }

    private fun modPassword() {
        val newPwd = et_newPwd.text.toString()
        val confirmPwd = et_confirmPwd.text.toString()
        // This equality check is the only one made before sending. For example, "abc" against
        // "abd" shows a toast and sends nothing, while the old field is not checked here.
        if (newPwd != confirmPwd){
            toast("两次输入新密码不一致")
            return
        }
        loadingDialog.show()
        val map = HashMap<String, String>()
        map["oldPwd"] = et_oldPwd.text.toString()
        // The confirm field is sent as the new password; after the check above it equals the new
        // field.
        map["newPwd"] = et_confirmPwd.text.toString()
        addDisposables(RetrofitManager.apiHelper.modPassword(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { showModPasswordResult(it) },
                        Consumer { requestFailed(it) },
                        Action { loadingDialog.dismiss() }))
    }

    private fun showModPasswordResult(model: ResultModel) {
        // The result is judged by `success`, and on failure the server's `msg` is shown.
        if (model.success){
            // The stored token is reset before leaving, so the login screen starts without the old
            // session.
            DataServer.mUserToken = ""
            Intent(this, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                // `CLEAR_TASK` together with `NEW_TASK` removes every activity in the task, so
                // Back cannot return to screens of the old session; `finish()` also ends this one.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(this)
                finish()
            }
        } else {
            toast(model.msg)
        }
    }
}
