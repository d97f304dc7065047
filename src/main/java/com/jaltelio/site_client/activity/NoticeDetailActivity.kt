/*
 * Shows one notice in a WebView by sending the id from the launching intent to the notice detail
 * request, then loading the returned relative url after a base address. The request runs on the IO
 * scheduler and delivers on the main thread, and its disposable is handed to addDisposables. An
 * UnReadMessageEvent is posted on EventBus whenever the screen is destroyed.
 */
package com.jaltelio.site_client.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebSettings

import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.event.UnReadMessageEvent
import com.jaltelio.site_client.model.response.NoticeDetailModel
import com.jaltelio.site_client.network.RetrofitManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_notice_detail.*

import org.greenrobot.eventbus.EventBus

class NoticeDetailActivity : BaseActivity(),
        View.OnClickListener{

    private var id = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice_detail)
        initView()
    }

    private fun initView() {
        tvTitle.text = "公告详情"
        imgBack.setOnClickListener(this)
        web.settings.javaScriptEnabled = true
        web.settings.useWideViewPort = true
        web.settings.loadWithOverviewMode = true
        web.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        web.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        /*设置允许访问文件*/
        web.settings.allowFileAccess = true
        web.settings.setNeedInitialFocus(true)
        web.settings.javaScriptCanOpenWindowsAutomatically = true //支持通过JS打开新窗口
        web.settings.loadsImagesAutomatically = true //支持自动加载图片
        web.settings.defaultTextEncodingName = "utf-8" //设置编码格式
        web.settings.defaultFontSize = 20
        web.settings.minimumFontSize = 12
        // A missing extra yields -1, which getNoticeDetail treats as no id: nothing is requested
        // and the page stays blank.
        id = intent.getIntExtra("id", -1)
        getNoticeDetail(id)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.imgBack -> onBackPressed()
        }
    }
    private fun getNoticeDetail(id: Int){
        if(id == -1)
            return
        // The dialog is dismissed only in the completion callback; errors go to requestFailed
        // instead.
        loadingDialog.show()
        addDisposables(RetrofitManager.apiOrderHelper
                .getNoticeDetail(id, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({showDetail(it)},{requestFailed(it)},{loadingDialog.dismiss()}))
    }

    private fun showDetail(model: NoticeDetailModel){
        if(model.code == 1){
            // The base comes from the notice.url system property when it is set, else the literal
            // default, and it is joined to data.url by plain concatenation. Any separating slash
            // must already be in one of the two parts.
            web.loadUrl(System.getProperty("notice.url", "https://notice.example/notify") + model.data.url)
        } else {
            toast(model.message)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posted on every exit, whether or not the detail loaded.
        EventBus.getDefault().post(UnReadMessageEvent())
    }


}
