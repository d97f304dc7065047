/*
 * Scans a QR code and turns it into a task. Camera permission is requested in onStart; once the
 * EasyPermissions callbacks report it granted, the ZXingView camera starts and spotting begins.
 * onStop and onDestroy release the camera. A non-empty scan result is sent with the user's site id
 * to the order API. The reply vibrates the phone and opens either the task detail screen, closing
 * this one, or ErrorCodeActivity with the server message, leaving this scanner underneath.
 */
package com.jaltelio.site_client.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView

import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView

import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.response.TaskParamModel
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import pub.devrel.easypermissions.EasyPermissions

class CaptureActivity : BaseActivity(), QRCodeView.Delegate, EasyPermissions.PermissionCallbacks {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture)
        initView()
    }

    private fun initView() {

        findViewById<ZXingView>(R.id.ZXView).setDelegate(this)
        findViewById<TextView>(R.id.tvTitle).text = "扫码二维码"
        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * 使用 EasyPermissions 申请摄像头权限
     */
    private fun askPermissionOfCamera() {
        // Runs on every onStart. If the camera permission is already held, EasyPermissions reports
        // it as granted, so onPermissionsGranted starts the camera each time the screen returns.
        EasyPermissions.requestPermissions(
            this,
            "二维码扫码,请允许获取您的摄像头权限权限",
            DataServer.ACCESS_CAMERA_CODE,
            Manifest.permission.CAMERA
        )
    }

    /**
     * Also restarts spotting when returning from ErrorCodeActivity; the camera itself is started
     * from onPermissionsGranted.
     */
    override fun onResume() {
        super.onResume()
        findViewById<ZXingView>(R.id.ZXView).startSpotAndShowRect()
    }

    override fun onStart() {
        super.onStart()
        askPermissionOfCamera()
    }

    /**
     * The camera is released before super.onStop so it is free while the activity is hidden.
     */
    override fun onStop() {
        findViewById<ZXingView>(R.id.ZXView).stopCamera()
        super.onStop()
    }

    override fun onDestroy() {
        findViewById<ZXingView>(R.id.ZXView).onDestroy()
        super.onDestroy()
    }

    /**
     * Brightness changes and camera-open errors are ignored.
     */
    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {

    }

    override fun onScanQRCodeOpenCameraError() {

    }

    /**
     * On denial the user is sent to this app's system settings page to grant the camera permission
     * by hand.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == DataServer.ACCESS_CAMERA_CODE) {
            "摄像头权限获取失败,扫码功能不可用！".toast()
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
        }

    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == DataServer.ACCESS_CAMERA_CODE) {
            findViewById<ZXingView>(R.id.ZXView).startCamera()
            findViewById<ZXingView>(R.id.ZXView).startSpotAndShowRect()
        }
    }

    /**
     * Forwarding the result lets EasyPermissions choose between onPermissionsGranted and
     * onPermissionsDenied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * A 500 ms buzz on every server reply. API 26 and above take a VibrationEffect; older versions
     * use the deprecated duration call.
     */
    private fun vibrate() {
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(500)
        }
    }

    override fun onScanQRCodeSuccess(result: String?) {
        // An empty decode restarts spotting, which stopped on the scan, so the user can try again.
        if (TextUtils.isEmpty(result)) {
            findViewById<ZXingView>(R.id.ZXView).startSpotAndShowRect()
        } else {
            getTaskParamsFromCode(result)
        }
    }

    private fun getTaskParamsFromCode(url: String?) {

        // The network call runs on the io scheduler and the result arrives on the main thread
        // because showResult starts activities. The subscription is registered so BaseActivity
        // clears it in onDestroy.
        addDisposables(
            RetrofitManager.apiOrderHelper.getTaskParamsFromCode(url, DataServer.mUserSiteId.toString())
                .subscribeOn(
                    Schedulers.io()
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    showResult(model)

                }) { e ->
                    e.printStackTrace()
                    toast(DataServer.NETWORK_ERROR)
                    // Spotting stopped at the scan; it starts again so the code can be scanned anew.
                    findViewById<ZXingView>(R.id.ZXView).startSpotAndShowRect()
                }
        )

    }

    private fun showResult(model: TaskParamModel) {
        vibrate()
        // Code 1 means the scan resolved to a task. Its taskNo is passed on and the scanner
        // finishes, so back skips it. Any other code shows the server message while the scanner
        // stays on the stack.
        if (model.code==1) {
            val intent  = Intent(this, PrepareTaskDetailActivity::class.java)
            intent.putExtra("taskNo", model.data.taskNo)
            startActivity(intent)
            overridePendingTransition(0,0)
            finish()
        }else{
            val intent  = Intent(this, ErrorCodeActivity::class.java)
            intent.putExtra("msg", model.message)
            startActivity(intent)
            overridePendingTransition(0,0)
        }
    }
}
