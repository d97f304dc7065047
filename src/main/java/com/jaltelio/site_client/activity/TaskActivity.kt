/*
 * Shows a paged list of in-transit tasks for the user's site, filtered by site name and month.
 * Every new query resets page to 1, clears list and calls getTaskList. New queries come from
 * pull-to-refresh, keyboard search, cancelling search and picking a month. Load-more instead
 * raises page and keeps the rows already listed. getTaskList sends the request off the main thread
 * and passes the answer, or one built from an error, to showResult, which appends rows and ends
 * any pending refresh or load-more gesture.
 */
package com.jaltelio.site_client.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.jaltelio.common_library.utils.TimeUtils
import com.jaltelio.site_client.R
import com.jaltelio.site_client.adapter.TaskAdapter
import com.jaltelio.site_client.dialog.MonthPickView
import com.jaltelio.site_client.dialog.OrderStatePick
import com.jaltelio.site_client.model.request.QueryTaskListBody
import com.jaltelio.site_client.model.response.TaskListData
import com.jaltelio.site_client.model.response.TaskListModel
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import com.jaltelio.site_client.utils.show
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_task.*

/**
 * 执行中任务列表
 */
class TaskActivity : BaseActivity(), OnItemClickListener, View.OnClickListener {
    private var siteName:String? = null
    private var orderNo:String? = null
    // beginTime and endTime stay null until a month is chosen in pickMonth, so the first query is
    // sent without date bounds even though tvMonth shows the current month.
    private var beginTime:String? = null
    private var endTime:String? = null
    // Only the refresh and load-more listeners set these flags, and showResult clears them. Only
    // answers to those gestures call finishRefresh or finishLoadMore; searches and month picks
    // leave the flags false.
    private var isRefreshing = false
    private var isLoadingMore = false
    private var statePosition = 0
    private lateinit var tvTip: TextView
    private var statePickView: OrderStatePick? = null
    // The adapter shows these rows. They are cleared before each new query and appended by
    // showResult.
    private val list = ArrayList<TaskListData>()
    private val adapter:TaskAdapter by lazy { TaskAdapter(list,true) }
    private var state = ""
    // Starts at 1 and is reset to 1 by every new query; only load-more raises it.
    private var page = 1
    private val mOnRefreshListener = OnRefreshListener { refreshLayout ->
        isRefreshing = true
        page = 1
        list.clear()
        getTaskList()
    }

    private val mOnLoadMoreListener = OnLoadMoreListener { refreshLayout ->
        isLoadingMore = true
        // Raised before the request so that getTaskList sends the next page; for example, after
        // page 1 this load-more asks for page 2.
        page++
        getTaskList()
    }

    private val mActionListener = TextView.OnEditorActionListener { v, actionId, event ->
        if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {
            // The keyboard's search action arrives without a key event, a hardware Enter as a key
            // event for its press and for its release; the search runs once, on the action or on
            // the press.
            if (event == null || event.action == KeyEvent.ACTION_DOWN) {
                // Blank input only shows a prompt; the previous filter and list stay as they were.
                if (TextUtils.isEmpty(etSearch.text.toString())) {
                    "请输入工地名称".show()
                } else {
                    siteName = etSearch.text.toString()
                    state = ""
                    statePosition = 0
                    page = 1
                    list.clear()
                    getTaskList()
                    closeInputKeyboard(etSearch)
                }
            }
            // Returning true consumes the action, so the editor does not turn it into an Enter key
            // that would search a second time.
            true
        } else {
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task)
        initView()
    }

    private fun initView() {
        tvTitle.text = "运输中任务"
        imgSearch.setOnClickListener(this)
        imgBack.setOnClickListener(this)
        tvCancel.setOnClickListener(this)
        tvMonth.setOnClickListener(this)
        tvMonth.text = TimeUtils.currentTime.subSequence(0, 7)
        etSearch.setOnEditorActionListener(mActionListener)
        refreshLayout.setOnRefreshListener(mOnRefreshListener)
        refreshLayout.setOnLoadMoreListener(mOnLoadMoreListener)
        //空界面
        val emptyView = View.inflate(this, R.layout.empty_content_view, null)
        tvTip = emptyView.findViewById(R.id.tvTip)
        tvTip.text = "未搜索到相关任务信息"
        adapter.setOnItemClickListener(this)
        adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.SlideInBottom)
        adapter.setEmptyView(emptyView)
        recyclerView.adapter = adapter
        getTaskList()
    }

    //获取运输中任务列表
    private fun getTaskList() {
        // The dialog is shown for every request, including pull-to-refresh and load-more, and is
        // dismissed in the error handler or the completion action.
        loadingDialog.show()
        //日期在前 工地id在后
        val body = QueryTaskListBody(orderNo,page.toString(),"20",null
            ,siteName,null,beginTime,endTime,"3",null,"2",DataServer.mUserSiteId.toString())
        addDisposables(RetrofitManager.apiOrderHelper.getTaskList(DataServer.mUserEnterpriseId,body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<TaskListModel> {
                showResult(it)
            },
                Consumer<Throwable>{
                    it.printStackTrace()
                    loadingDialog.dismiss()
                    // Handled as a refused answer, which ends the refresh or load-more.
                    showResult(TaskListModel(0, 20, emptyList(), DataServer.NETWORK_ERROR, page, 0, 0))
                },
                Action{
                    loadingDialog.dismiss()
                }))
    }

    private fun showResult(model: TaskListModel) {
        when(model.code){
            1 -> {
                // Rows are appended, not replaced, so a refresh depends on the earlier
                // list.clear() for the list to hold only the new pages.
                list.addAll(model.list)
                if (isRefreshing) {
                    isRefreshing = false
                    refreshLayout.finishRefresh()
                }
                if (isLoadingMore) {
                    isLoadingMore = false
                    // An empty page on load-more stops further load-more. A refresh that returns
                    // fewer than 20 rows does not.
                    if (model.list == null || model.list!!.isEmpty()) {
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        refreshLayout.finishLoadMore()
                    }
                }
                adapter.notifyDataSetChanged()
            }
            else -> {
                // Any code other than 1 takes this branch, including the answer built from a
                // network error. The message is shown as a toast only when it is non-null.
                model.message?.run {
                    toast(this)
                }
                if (isRefreshing) {
                    isRefreshing = false
                    refreshLayout.finishRefresh()
                }
                if (isLoadingMore) {
                    isLoadingMore = false
                    // The page that failed is asked for again by the next load-more.
                    page--
                    refreshLayout.finishLoadMore()
                }
                // Notifying the adapter even on failure makes it show the cleared list, or its
                // empty view, after a new query fails.
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val intent = Intent(this,TaskDetailActivity::class.java)
        // position indexes list, so list must match the rows the adapter shows. The detail screen
        // gets only the task number, under "taskNo".
        intent.putExtra("taskNo",list[position].taskNo)
        startActivity(intent)
        // Passing zero for both resources turns off the transition animation.
        overridePendingTransition(0, 0)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.imgBack -> onBackPressed()
            //点击搜索框
            R.id.imgSearch -> {
                etSearch.visibility = View.VISIBLE
                tvCancel.visibility = View.VISIBLE
                imgSearch.visibility = View.GONE
            }
            //点击取消
            R.id.tvCancel -> {
                etSearch.visibility = View.GONE
                tvCancel.visibility = View.GONE
                imgSearch.visibility = View.VISIBLE
                // Cancelling clears the name filter and reloads page 1. The month bounds are kept.
                siteName = ""
                page = 1
                list.clear()
                getTaskList()
            }
            R.id.tvMonth -> {
                pickMonth()
            }
        }
    }

    private fun pickMonth(){
        val pickDialog = MonthPickView(0)
        pickDialog.setResultCallBack(object : MonthPickView.ResultCallBack {
            // begin and end become the query's date bounds, and result becomes the label. Picking
            // a month reloads from page 1 and keeps the name filter.
            override fun onResultSure(begin: String, end: String, result: String) {
                tvMonth.text = result
                beginTime = begin
                endTime = end
                page = 1
                list.clear()
                getTaskList()
            }
        })
        pickDialog.show(supportFragmentManager,"time")
    }
}
