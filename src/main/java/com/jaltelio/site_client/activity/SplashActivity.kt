/*
 * Shows the splash layout, asks the server for its latest version and writes the update flags to
 * DataServer. It then waits two seconds and opens MainActivity if a user token is stored, or
 * LoginActivity if not. The timer starts only when the version request ends, by error or by
 * completion, so the wait counts from the response and not from launch.
 */
package com.jaltelio.site_client.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils

import com.jaltelio.common_library.utils.AppUtils
import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.response.NetVersionModel
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class SplashActivity : BaseActivity() {
    /**
     * onFinish runs 2000 ms after start(). The 1000 ms ticks are ignored.
     */
    private val countDownTimer = object : CountDownTimer(2000, 1000) {
        override fun onFinish() {
            if (!TextUtils.isEmpty(DataServer.mUserToken)) {
                forward(MainActivity::class.java)
            } else {
                forward(LoginActivity::class.java)
            }
            // Removes the splash from the back stack, so Back does not return to it.
            finish()
        }

        override fun onTick(p0: Long) {
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_splash)
        initView()
    }

    private fun initView() {
        getAppVersion()
    }

    private fun getAppVersion() {
        addDisposables(RetrofitManager.apiOrderHelper.getNetVersion()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<NetVersionModel> { result ->
                if (result.code == 1) {
                    try {
                        val localVer = AppUtils.getVersionCode(this@SplashActivity)
                        // A server version such as "13" against a local code of 12 sets the update
                        // flags, while "12" clears mNeedUpdate. A non-numeric version makes toInt
                        // throw. The catch below takes it, and mNeedUpdate keeps its earlier
                        // value.
                        if (localVer < result.data.version.toInt()) {
                            DataServer.mNeedUpdate = true
                            DataServer.mUpdateUrl = result.data.apkUrl
                            DataServer.mUpdateContent = result.data.content
                        } else {
                            DataServer.mNeedUpdate = false
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    DataServer.mNeedUpdate = false
                }
            }, Consumer {
                // On a request error the flags are left as they were, and the app still moves on
                // after the timer.
                it.printStackTrace()
                countDownTimer.start()
            }, Action {
                // Completion follows the success consumer, so the flags are set before the
                // countdown begins.
                countDownTimer.start()
            }))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a pending onFinish from starting an activity after this one is
        // destroyed.
        countDownTimer.cancel()
    }

}
