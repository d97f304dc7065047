/*
 * Shows the user agreement and privacy terms in a WebView, with a back button. The address comes
 * from the agreement.url system property when it is set, otherwise from
 * DataServer.BASE_URL_AGREEMENT.
 */
package com.jaltelio.site_client.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import com.jaltelio.site_client.R
import com.jaltelio.site_client.utils.DataServer

/**
 * 用户协议与隐私条款：加载系统属性agreement.url，默认DataServer.BASE_URL_AGREEMENT
 */
class AgreementActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.imgBack).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.tvTitle).text = "用户协议与隐私条款"
        val web = findViewById<WebView>(R.id.web)
        web.settings.javaScriptEnabled = true
        web.settings.defaultTextEncodingName = "utf-8"
        // Links inside the agreement open in this WebView, not in a browser.
        web.webViewClient = WebViewClient()
        // System.getProperty falls back to the default only when the property is unset, so an
        // empty value set there is loaded as it is.
        web.loadUrl(System.getProperty("agreement.url", DataServer.BASE_URL_AGREEMENT))
    }
}
