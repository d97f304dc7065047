/*
 * Shows the notices as a paged list backed by one shared ArrayList that the adapter wraps.
 * getNoticeList asks for 30 items of the current page, and showNotices appends them and closes
 * whichever refresh or load-more gesture set its flag. Pull-to-refresh resets to page 1 and clears
 * the list first, while load-more advances the page. A failed request is turned into a refused
 * answer, so the same cleanup runs. Tapping an item marks it read locally and opens
 * NoticeDetailActivity with its id.
 */
package com.jaltelio.site_client.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.jaltelio.site_client.R
import com.jaltelio.site_client.adapter.NoticeAdapter
import com.jaltelio.site_client.model.event.UnReadMessageEvent
import com.jaltelio.site_client.model.response.CommonModel
import com.jaltelio.site_client.model.response.NoticeData
import com.jaltelio.site_client.model.response.NoticeItem
import com.jaltelio.site_client.model.response.NoticeModel
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_notice_list.*

import org.greenrobot.eventbus.EventBus

class NoticeListActivity : BaseActivity(),
        OnItemClickListener {

    /**
     * One-based page number. Load-more raises it before the request, and a refused answer lowers
     * it again. After a failed fetch of page 3 it is back to 2, so the next load-more asks for
     * page 3 again.
     */
    private var page = 1
    private val list: ArrayList<NoticeItem> = arrayListOf()
    private var isLoadingMore = false
    private var isRefreshing = false
    /**
     * Wraps the same list instance, so a change to list only shows after a notify call.
     */
    private val adapter: NoticeAdapter by lazy { NoticeAdapter(list) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice_list)
        initView()
    }

    private fun initView(){
        tvTitle.text = "公告"
        imgBack.setOnClickListener { onBackPressed() }
        refreshLayout.setOnRefreshListener(mRefreshListener)
        refreshLayout.setOnLoadMoreListener(mLoadMoreListener)
        // The first load sets neither flag, so its answer only appends items.
        getNoticeList()
        val emptyView = View.inflate(this, R.layout.empty_content_view, null)
        emptyView.findViewById<TextView>(R.id.tvTip).text = "暂无公告通知"
        adapter.setEmptyView(emptyView)
        adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.SlideInBottom)
        adapter.setOnItemClickListener(this)
        recyclerView.adapter = adapter
    }

    private fun getNoticeList(){
        loadingDialog.show()
        addDisposables(RetrofitManager.apiOrderHelper
                .getNotices( 30, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({showNotices(it)},{
                    it.printStackTrace()
                    loadingDialog.dismiss()
                    // Handled as a refused answer, which ends the refresh or load-more.
                    showNotices(NoticeModel(0, NoticeData(30, emptyList(), page, 0), DataServer.NETWORK_ERROR))
                },{loadingDialog.dismiss()}))
    }

    private fun showNotices(model: NoticeModel){
        when(model.code){
            1 -> {
                // Items are always appended. A refresh starts from an empty list because its
                // listener clears it before requesting.
                list.addAll(model.data.list)
                if(isRefreshing){
                    refreshLayout.finishRefresh()
                    isRefreshing = false
                }
                if(isLoadingMore) {
                    // Only an empty page ends paging; a short page, such as 12 of 30, still leaves
                    // load-more enabled.
                    if (model.data.list.isNullOrEmpty()) {
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        refreshLayout.finishLoadMore()
                    }
                    isLoadingMore = false
                }
            }
            else -> {
                toast(model.message)
                if(isRefreshing) refreshLayout.finishRefresh()
                if(isLoadingMore) { page--; refreshLayout.finishLoadMore() }
                isRefreshing = false
                isLoadingMore = false
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun showResult(model: CommonModel){
        EventBus.getDefault().post(UnReadMessageEvent())
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Position indexes the shared list directly, and checkNum = 1 is set only in the local
        // item before the detail opens.
        list[position].checkNum = 1
        adapter.notifyDataSetChanged()
        val intent = Intent(this, NoticeDetailActivity::class.java)
                .putExtra("id", list[position].id)
        startActivity(intent)
        overridePendingTransition(0, 0)

    }

    private val mRefreshListener = OnRefreshListener {
        page = 1
        // The list is cleared before the request, so a failed refresh leaves it empty and the
        // empty view shows.
        list.clear()
        adapter.notifyDataSetChanged()
        isRefreshing = true
        getNoticeList()

    }

    private val mLoadMoreListener = OnLoadMoreListener {
        page++
        isLoadingMore = true
        getNoticeList()
    }

}
