/*
 * Signs the user in and then loads their account profile before opening the main screen. Account
 * and password input watchers keep two flags in step with the fields, and the login button is
 * enabled only when both are set. A tap on login first checks the privacy agreement flag in
 * DataServer, then posts the credentials. A successful reply stores the token, coordinates and
 * push alias and starts the account info request. Only when that second reply has code 1 is the
 * profile copied into DataServer and MainActivity opened.
 */
package com.jaltelio.site_client.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import cn.jpush.android.api.JPushInterface
import com.gyf.immersionbar.ImmersionBar
import com.jaltelio.common_library.interfaces.MyTextWatcher
import com.jaltelio.common_library.utils.AnimatorUtils
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.response.InfoModel
import com.jaltelio.site_client.model.response.LoginModel
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import com.jaltelio.site_client.utils.show
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(), View.OnClickListener {

    // Each flag is true while its field holds text, and the watchers enable the login button only
    // when both are true; openPwd records whether the password is currently shown in plain text.
    private var hasAccount = false
    private var hasPwd = false
    private var openPwd = false

    // Created on first use, so the dismiss in onDestroy builds the dialog even if login was never
    // tapped.
    private val dialog: Dialog by lazy {
        DialogUtil.loadingTextDialog(this, "登录中...")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).reset().init()
        setContentView(R.layout.activity_login)
        initDefaultShowView()
    }

    /**
     * 初始化首次展示的数据
     */
    private fun initDefaultShowView() {
        // The saved account is filled in before the watchers are attached, so the account watcher
        // does not run for it and hasAccount and the clean icon are set by hand below.
        et_account.setText(DataServer.mUserAccount)
        et_account.setSelection(DataServer.mUserAccount.length)
        et_account.requestFocus()
        hasAccount = DataServer.mUserAccount.isNullOrEmpty().not()
        if (hasAccount) {
            img_clean.visibility = View.VISIBLE
        }
        et_account.addTextChangedListener(mAccountTextWatcher)
        et_password.addTextChangedListener(mPasswordTextWatcher)
        btn_login.setOnClickListener(this)
        img_clean.setOnClickListener(this)
        layAgreement.setOnClickListener(this)
        tvAgreement.setOnClickListener(this)
        pwd_switch.setOnClickListener(this)
        // Starts disabled even with a saved account, because hasPwd is still false until the
        // password watcher sees text.
        btn_login.isEnabled = false

        // 首次展示，显示政策协议
        if (!DataServer.mReadPrivacyAgreement) {
            // Shown until mReadPrivacyAgreement is set: agreeing sets both flags and ticks the
            // box, the second callback opens the agreement text, and refusing closes this screen.
            DialogUtil.showPrivacyAgreementDialog(this, {
                // agree
                DataServer.mReadPrivacyAgreement = true
                DataServer.mAgreePrivacyAgreement = true
                imgAgreement.setImageResource(R.mipmap.cb_yes)
            }, {
                // check agreement
                startActivity(Intent(this, AgreementActivity::class.java))
            }, {
                // not agree
                finish()
            })
        }
        // 已同意协议
        if (!DataServer.mAgreePrivacyAgreement) {
            imgAgreement.setImageResource(R.mipmap.cb_no)
        } else {
            imgAgreement.setImageResource(R.mipmap.cb_yes)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_login -> login()
            R.id.img_clean -> {
                // Emptying the field also fires the account watcher, which hides the clean icon
                // and disables the login button.
                et_account.setText("")
                hasAccount = false
            }
            R.id.layAgreement -> {
                // Flips the stored agreement choice and its checkbox image; login refuses to
                // proceed while it is false.
                if (DataServer.mAgreePrivacyAgreement) {
                    DataServer.mAgreePrivacyAgreement = false
                    imgAgreement.setImageResource(R.mipmap.cb_no)
                } else {
                    DataServer.mAgreePrivacyAgreement = true
                    imgAgreement.setImageResource(R.mipmap.cb_yes)
                }
            }
            R.id.tvAgreement -> {
                forward(AgreementActivity::class.java)
            }
            R.id.pwd_switch -> {
                if (openPwd) {
                    //切换为隐藏密码
                    imgPwd.setBackgroundResource(R.mipmap.icon_pwd_close)
                    et_password.transformationMethod = PasswordTransformationMethod.getInstance()
                    // Puts the cursor back at the end of the text after the display mode changes.
                    et_password.setSelection(et_password.text.length)
                    openPwd = false
                } else {
                    //切换为显示密码
                    imgPwd.setBackgroundResource(R.mipmap.icon_pwd_open)
                    et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    et_password.setSelection(et_password.text.length)
                    openPwd = true
                }
            }
        }
    }

    /**
     * 登陆
     */
    private fun login() {

        // The request is not sent without agreement; the dialog is not shown in that case.
        if (!DataServer.mAgreePrivacyAgreement) {
            toast("请勾选并同意《用户协议与隐私条款》")
            return
        }

        // Ticking the box counts as reading the agreement, so the first-run dialog is not shown
        // again.
        DataServer.mReadPrivacyAgreement = true
        dialog.show()
        val map = HashMap<String, String>()
        map["loginName"] = et_account.text.toString()
        map["password"] = et_password.text.toString()
        map["loginType"] = "3"
        // The request runs on the IO scheduler and results come back on the main thread because
        // the handlers touch views; the subscription is handed to addDisposables.
        addDisposables(RetrofitManager.apiHelper.login(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showLoginResult(it)
            }, {
                it.printStackTrace()
                dialog.dismiss()
                toast(DataServer.NETWORK_ERROR)
            }, {
                // Completion comes after showLoginResult, so the loading dialog is already gone
                // while the account info request runs.
                dialog.dismiss()
            }))
    }

    // On success the token is stored first, before the account info request is started.
    private fun showLoginResult(model: LoginModel) {
        if (model.success) {
            DataServer.mUserToken = model.data.token
            // A null or empty coordinate from the server is replaced by a fixed default, so
            // mUserLat and mUserLon always hold a value after login.
            if (model.data.lat.isNullOrEmpty()) {
                DataServer.mUserLat = "34.7566100641"
            } else {
                DataServer.mUserLat = model.data.lat
            }
            if (model.data.lng.isNullOrEmpty()) {
                DataServer.mUserLon = "113.64964385"
            } else {
                DataServer.mUserLon = model.data.lng
            }
            //设置推送别名
            val alias = model.data.alias
            // Registers the returned alias with the push SDK, using 0 as the sequence value.
            JPushInterface.setAlias(applicationContext, 0, alias)
            getInfo()
        } else {
            // On failure the server message is shown and both input rows are shaken.
            model.msg.show()
            AnimatorUtils.showVibrateAnimator(lay_account)
            AnimatorUtils.showVibrateAnimator(lay_password)
        }
    }

    private fun getInfo() {
        addDisposables(RetrofitManager.apiOrderHelper.getAccountInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showAccountInfo(it)
            }, {
                it.printStackTrace()
                // A failed profile request only shows the network error, leaving the user on this
                // screen with the token already stored.
                toast(DataServer.NETWORK_ERROR)
            }))
    }

    private fun showAccountInfo(model: InfoModel) {
        // Only code 1 counts as success; the profile fields are copied into DataServer, including
        // mUserAccount, which prefills the account field next time.
        if (model.code == 1) {
            DataServer.mUserId = model.data.operId
            DataServer.mUserNickName = model.data.nickname
            DataServer.mUserAccount = model.data.loginName
            DataServer.mUserPhone = model.data.phone
            DataServer.mUserSiteId = model.data.siteId
            DataServer.mUserSiteName = model.data.siteName
            DataServer.mUserEnterpriseId = model.data.enterpriseId
            DataServer.mUserBuildUnit = model.data.buildUnit
            DataServer.mUserEnterpriseName = model.data.enterpriseName
            DataServer.mUserSiteAddress = model.data.siteAddress

            forward(MainActivity::class.java)
            // Closing this screen keeps back navigation from MainActivity from returning to the
            // login form.
            finish()
        } else {
            toast(model.message)
        }
    }


    /**
     * 账号文本监听
     */
    private val mAccountTextWatcher = object : MyTextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // Shows the clean icon only while the account field has text, then recomputes the
            // login button state with the latest hasPwd.
            hasAccount = et_account.text.toString().isNullOrEmpty().not()
            if (hasAccount) {
                img_clean.visibility = View.VISIBLE
            } else {
                img_clean.visibility = View.GONE
            }
            if (hasAccount && hasPwd) {
                btn_login.alpha = 1.0f
                btn_login.isEnabled = true
            } else {
                btn_login.alpha = 0.5f
                btn_login.isEnabled = false
            }
        }
    }

    /**
     * 密码文本监听
     */
    private val mPasswordTextWatcher = object : MyTextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // Leaves the clean icon alone and reads hasAccount, which is kept by the account
            // watcher.
            hasPwd = et_password.text.toString().isNullOrEmpty().not()
            if (hasAccount && hasPwd) {
                btn_login.alpha = 1.0f
                btn_login.isEnabled = true
            } else {
                btn_login.alpha = 0.5f
                btn_login.isEnabled = false
            }
        }
    }

    override fun onDestroy() {
        // Dismissed before super.onDestroy so the dialog window is not left open after this screen
        // is destroyed.
        dialog.dismiss()
        super.onDestroy()
    }
}
