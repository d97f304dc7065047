/*
 * Shows the user's messages in a list loaded from the server ten at a time, with pull-to-refresh
 * and load-more. The `list` field backs the adapter and is changed in place by every handler.
 * Refresh clears it and resets `page` to 1, and load-more moves `page` on by one. `showMessages`
 * appends each answer and uses the `isRefreshing`/`isLoadingMore` flags to end the right
 * refresh-layout animation. Tapping a row marks it read and may open a task or order detail
 * screen. Clearing all unread messages reloads from page 1, and each answer to either status
 * update posts an `UnReadMessageEvent`.
 */
package com.jaltelio.site_client.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.jaltelio.site_client.R
import com.jaltelio.site_client.adapter.MessageAdapter
import com.jaltelio.site_client.model.event.UnReadMessageEvent
import com.jaltelio.site_client.model.response.CommonModel
import com.jaltelio.site_client.model.response.MessageData
import com.jaltelio.site_client.model.response.MessageItem
import com.jaltelio.site_client.model.response.MessageModel
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_message_list.*

import org.greenrobot.eventbus.EventBus

class MessageListActivity : BaseActivity(), OnItemClickListener {
    private val list = ArrayList<MessageItem>()
    /**
     * Lazy, so the adapter is built on first use in `initView`, over the same `list` instance that
     * the handlers mutate; each mutation needs a `notifyDataSetChanged` call.
     */
    private val adapter by lazy { MessageAdapter(list) }
    /**
     * One-based page index sent with a page size of 10; load-more raises it before the request,
     * and `showMessages` lowers it again when the answer is refused.
     */
    private var page = 1
    /**
     * These two flags record which gesture started the current request, so `showMessages` knows
     * which layout animation to finish; the first load in `initView` sets neither.
     */
    private var isRefreshing = false
    private var isLoadingMore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_list)
        initView()
    }

    private fun initView() {
        tvTitle.text = "消息中心"
        imgBack.setOnClickListener { onBackPressed() }

        refreshLayout.setOnRefreshListener(mRefreshListener)
        refreshLayout.setOnLoadMoreListener(mLoadMoreListener)

        getMessageList()

        val emptyView = View.inflate(this, R.layout.empty_content_view, null)
        emptyView.findViewById<TextView>(R.id.tvTip).text = "暂无消息通知"
        adapter.setEmptyView(emptyView)
        adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.SlideInBottom)
        adapter.setOnItemClickListener(this)

        recyclerView.adapter = adapter
        flCleanMsg.visibility = View.VISIBLE
        flCleanMsg.setOnClickListener { cleanUnReadMessage() }
    }

    /**
     * 清除未读消息数
     */
    private fun cleanUnReadMessage() {
        // The unread count is read from `DataServer`; at zero or below no request is sent.
        if (DataServer.mUnReadMessageCount > 0) {
            updateAllMessageStatus()
        } else {
            toast("没有可清除的消息")
        }
    }

    private val mRefreshListener = OnRefreshListener {
        page = 1
        // The rows are cleared before the request so the page-1 answer is not appended to old
        // rows, and the adapter is told at once so it matches the empty list.
        list.clear()
        adapter.notifyDataSetChanged()
        isRefreshing = true
        getMessageList()
    }

    private val mLoadMoreListener = OnLoadMoreListener {
        // If this page is refused, `showMessages` steps `page` back, e.g. a failed request for
        // page 3 leaves `page` at 2, so the next load-more asks for page 3 again.
        ++page
        isLoadingMore = true
        getMessageList()
    }

    private fun getMessageList() {
        loadingDialog.show()
        addDisposables(RetrofitManager.apiOrderHelper.getMessages(10, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { showMessages(it) },
                        Consumer {
                            // In RxJava the completion `Action` does not run after an error, so
                            // the dialog has to be dismissed here.
                            it.printStackTrace()
                            loadingDialog.dismiss()
                            // Handled as a refused answer, which ends the refresh or load-more.
                            showMessages(MessageModel(0, MessageData(10, emptyList(), page, 0), DataServer.NETWORK_ERROR))
                        },
                        Action { loadingDialog.dismiss() }
                ))
    }

    /**
     * Code 1 counts as success and the page's items are appended. Any other code shows the
     * message, finishes whichever animation is running and clears both flags.
     */
    private fun showMessages(data: MessageModel) {
        if (data.code == 1){
            list.addAll(data.data.list)
            if (isRefreshing){
                refreshLayout.finishRefresh()
                isRefreshing = false
            }
            if (isLoadingMore){
                // An empty page ends load-more for good. For example, with 25 messages pages 1 to
                // 3 return 10, 10 and 5 items. Page 3 still calls `finishLoadMore`, and only an
                // empty page 4 calls `finishLoadMoreWithNoMoreData`.
                if (data.data.list.isNullOrEmpty()) refreshLayout.finishLoadMoreWithNoMoreData() else refreshLayout.finishLoadMore()
                isLoadingMore = false
            }
        } else {
            toast(data.message)
            if (isRefreshing) refreshLayout.finishRefresh()
            if (isLoadingMore) { page--; refreshLayout.finishLoadMore() }
            isRefreshing = false
            isLoadingMore = false
        }
        // The adapter is notified after refused answers too, so the empty view shows when nothing
        // has been loaded.
        adapter.notifyDataSetChanged()
    }

    /**
     * `readState` is the row's state from before the tap; it is used only to restore the row if
     * the request fails.
     */
    private fun updateMessageStatus(msgId: String, readState: Int) {
        loadingDialog.show()
        addDisposables(RetrofitManager.apiOrderHelper.updateMessageStatus(msgId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // On success the row is already marked read, so only the unread event is
                    // posted.
                    showResult(it)
                },
                        Consumer {
                            requestFailed(it)
                            // The row marked read on the tap gets its earlier state back.
                            list.find { item -> item.id == msgId }?.readState = readState
                            adapter.notifyDataSetChanged()
                        },
                        Action { loadingDialog.dismiss() })
        )
    }

    private fun updateAllMessageStatus(){
        loadingDialog.show()
        addDisposables(RetrofitManager.apiOrderHelper.updateAllMessageStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { showAllUpdateResult(it) },
                        Consumer { requestFailed(it) },
                        Action { loadingDialog.dismiss() }
                )
        )
    }

    private fun showAllUpdateResult(commonModel: CommonModel) {
        loadingDialog.dismiss()
        if (commonModel.code == 1){
            // On success the list is reloaded from page 1 and flagged as refreshing, so
            // `showMessages` calls `finishRefresh` when the answer arrives; the adapter is
            // notified then.
            page = 1
            list.clear()
            isRefreshing = true
            getMessageList()
        } else {
            toast(commonModel.message)
        }
        // Posted whether or not the server accepted the update.
        EventBus.getDefault().post(UnReadMessageEvent())

    }

    private fun showResult(commonModel: CommonModel) {
        EventBus.getDefault().post(UnReadMessageEvent())
    }

    override fun onItemClick(quickAdapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The item is marked read locally at once, before the server answers, and put back if the
        // request fails.
        val readState = list[position].readState
        list[position].readState = 1
        updateMessageStatus(list[position].id, readState)
        quickAdapter.notifyDataSetChanged()
        // Type 26 opens the task detail and type 25 the order detail, each passing the row's
        // `remark` as the number; other types are only marked read.
        when (list[position].type) {
            26 -> {
                Intent(this, TaskDetailActivity::class.java).apply {
                    putExtra("taskNo", list[position].remark)
                    startActivity(this)
                    // Passing 0 for both animations opens the screen without a transition.
                    overridePendingTransition(0, 0)
                }
            }
            25 -> {
                Intent(this, OrderDetailActivity::class.java).apply {
                    putExtra("orderNo", list[position].remark)
                    startActivity(this)
                    overridePendingTransition(0, 0)
                }
            }
        }

    }

}
