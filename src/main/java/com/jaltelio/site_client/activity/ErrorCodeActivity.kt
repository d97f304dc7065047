/*
 * Shows the server's rejection message for a scanned code. The back arrow and the re-scan button
 * both close it, returning to CaptureActivity, which restarts spotting in onResume.
 */
package com.jaltelio.site_client.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.jaltelio.site_client.R

class ErrorCodeActivity : BaseActivity() {

    private var msg = "请认准车辆二维码"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error_code)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = "扫码二维码"

        // The msg extra from CaptureActivity replaces the default text.
        msg = intent.getStringExtra("msg")!!

        findViewById<TextView>(R.id.tvMsg).text = msg
        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.tvReScanCode).setOnClickListener {
            finish()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
