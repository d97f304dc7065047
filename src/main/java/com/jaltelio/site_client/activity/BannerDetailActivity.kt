/*
 * Shows the web page passed in the launching intent's "url" extra. The "title" extra goes in the
 * title bar, or 详情 when that extra is absent or empty. The loading dialog follows page progress:
 * it is shown while progress is below 100 and dismissed at 100.
 */
package com.jaltelio.site_client.activity

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.gyf.immersionbar.ImmersionBar
import com.jaltelio.site_client.R

class BannerDetailActivity : BaseActivity() {
    private var url :String? = null
    private var title : String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets full-screen mode with dark status bar icons before the layout is inflated.
        ImmersionBar.with(this).fullScreen(true).statusBarDarkFont(true).init()
        setContentView(R.layout.activity_banner_detial)
        initView()
    }

    private fun initView(){
        title = intent.getStringExtra("title")
        url = intent.getStringExtra("url")
        findViewById<ImageView>(R.id.imgBack).setOnClickListener { onBackPressed() }
        if (title.isNullOrEmpty()){
            findViewById<TextView>(R.id.tvTitle).text = "详情"
        }else{
            findViewById<TextView>(R.id.tvTitle).text = title
        }
        val web = findViewById<WebView>(R.id.web)
        web.settings.javaScriptEnabled = true
        web.settings.useWideViewPort = true
        web.settings.loadWithOverviewMode = true
        web.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        // Uses cached content when it is available, even if expired, and goes to the network
        // otherwise.
        web.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        web.settings.allowFileAccess = true
        web.settings.setNeedInitialFocus(true)
        web.settings.javaScriptCanOpenWindowsAutomatically = true
        web.settings.loadsImagesAutomatically = true
        web.settings.defaultTextEncodingName = "utf-8"
        // Text defaults to size 20, and the page cannot shrink it below 12.
        web.settings.defaultFontSize = 20
        web.settings.minimumFontSize = 12
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Progress is reported several times per load, so show may be called repeatedly
                // until 100 arrives.
                if (newProgress == 100){
                    loadingDialog.dismiss()
                }else{
                    loadingDialog.show()
                }
            }
        }
        findViewById<WebView>(R.id.web).loadUrl(url)
    }
}
