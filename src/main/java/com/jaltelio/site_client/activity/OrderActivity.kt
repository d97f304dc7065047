/*
 * Shows a paged list of the user's site orders, fetched ten at a time from the order API and
 * filtered by state, month range and site name. initView reads the "state" extra. An empty value
 * gives the full list with the state and month pickers; any other value locks the screen to state
 * "0" with no date range. A search, a cancel, a state pick, a month pick or an OrderListEvent each
 * reset page to 1, clear list and call getOrderList, as pull-to-refresh does, while load-more
 * raises page and keeps list. showResult appends each answer to list and ends whichever gesture
 * flag is set; a failed request is fed to it as a failed model. The activity registers with
 * EventBus in onCreate and unregisters in onDestroy.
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
import com.lxj.xpopup.XPopup
import com.jaltelio.common_library.utils.TimeUtils
import com.jaltelio.site_client.R
import com.jaltelio.site_client.adapter.OrderAdapter
import com.jaltelio.site_client.dialog.MonthPickView
import com.jaltelio.site_client.dialog.OrderStatePick
import com.jaltelio.site_client.model.event.OrderListEvent
import com.jaltelio.site_client.model.request.QueryOrderListBody
import com.jaltelio.site_client.model.response.OrderData
import com.jaltelio.site_client.model.response.OrderListModel
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import com.jaltelio.site_client.utils.show
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_order.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OrderActivity : BaseActivity(), OnItemClickListener,View.OnClickListener {

    /**
     * These flags record which gesture started the pending request, so that showResult ends only
     * that gesture on the refresh layout.
     */
    private var isRefreshing = false
    private var isLoadingMore = false

    /**
     * The page number is 1-based and sent as a string with a page size of "10". Load-more raises
     * it before the request and a failed load-more lowers it again.
     */
    private var page = 1

    /**
     * An empty value titles the list "全部订单". In checking mode getOrderList overwrites this with
     * "0" before every request.
     */
    private var state = ""

    private var orderNo: String? = null
    private var grade: String? = null
    private var siteName: String? = null
    private var beginTime: String? = null
    private var endTime: String? = null
    /**
     * When true, every request forces state "0" and null dates, so a picked month or state has no
     * effect.
     */
    private var onlyShowCheckingOrder = false

    /**
     * Rows build up here across pages. Every change to it is followed by notifyDataSetChanged, or
     * by a new request that ends in one.
     */
    private val list = ArrayList<OrderData>()
    private val adapter: OrderAdapter by lazy { OrderAdapter(list) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_order)

        EventBus.getDefault().register(this)

        initView()
    }

    private fun initView() {

        // The "state" extra must be present, since the non-null assertion throws when it is
        // missing.
        state = intent.getStringExtra("state")!!

        if (state.isEmpty()) {
            tvTitle.text = "全部订单"
            layState.setOnClickListener(this)
            imgArrow.visibility = View.VISIBLE
            tvMonth.visibility = View.VISIBLE
            onlyShowCheckingOrder = false;
        } else {
            tvTitle.text = "订单审核"
            imgArrow.visibility = View.GONE
            tvMonth.visibility = View.GONE
            onlyShowCheckingOrder = true;
        }

        imgSearch.setOnClickListener(this)
        imgBack.setOnClickListener(this)
        tvCancel.setOnClickListener(this)
        tvMonth.setOnClickListener(this)
        // Only the label is set here. beginTime stays null until a month is picked, so the first
        // request has no date range.
        tvMonth.text = TimeUtils.currentTime.subSequence(0,7)

        etSearch.setOnEditorActionListener(mActionListener)

        refreshLayout.setOnRefreshListener(mOnRefreshListener)
        refreshLayout.setOnLoadMoreListener(mOnLoadMoreListener)

        val emptyView = View.inflate(this, R.layout.empty_content_view, null)
        tvTip = emptyView.findViewById(R.id.tvTip)
        tvTip.text = "未搜索到相关订单信息"

        adapter.setOnItemClickListener(this)
        adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.SlideInBottom)
        adapter.setEmptyView(emptyView)
        recyclerView.adapter = adapter

        getOrderList()

    }

    private fun getOrderList(){

        // The dialog is dismissed in the completion or error callback.
        loadingDialog.show()

        if (onlyShowCheckingOrder){
            state = "0";
            beginTime = null
            endTime = null;
        }else{
            when (state) {
                "0" -> tvTitle.text = "待审核"
                "1" -> tvTitle.text = "计划安排中"
                "2" -> tvTitle.text = "实验室配比中"
                "3" -> tvTitle.text = "调度中"
                "4" -> tvTitle.text = "已完成"
                "5" -> tvTitle.text = "已关闭"
                "" -> tvTitle.text = "全部订单"
                else -> tvTitle.text = "全部订单"
            }
        }

        // The user's site id, the filters and the paging values go into the body in this order,
        // with page as a string, size "10" and the fifth field null.
        val data = QueryOrderListBody(DataServer.mUserSiteId.toString(), state, beginTime, endTime,
            null, siteName, grade, page.toString(), "10")

        addDisposables(
            RetrofitManager.apiOrderHelper
                .getOrderList(DataServer.mUserEnterpriseId, data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { orderListModel -> showResult(orderListModel) },
                    { throwable ->
                        throwable.printStackTrace()
                        // RxJava does not call onComplete after onError, so the dialog must be
                        // dismissed here as well.
                        loadingDialog.dismiss()
                        // Handled as a refused answer, which ends the refresh or load-more.
                        showResult(OrderListModel(0, emptyList(), DataServer.NETWORK_ERROR))
                    },
                    { loadingDialog.dismiss() }
                )
        )
    }

    private fun showResult(orderListModel: OrderListModel) {
        // Only code 1 counts as success; any other code takes the else branch.
        if (orderListModel.code == 1) {
            list.addAll(orderListModel.list)

            //刷新隐藏 刷新控件
            if (isRefreshing) {
                isRefreshing = false
                refreshLayout.finishRefresh()
            }
            if (isLoadingMore) {
                isLoadingMore = false
                // An empty page ends paging with the no-more-data footer; a non-empty page allows
                // further load-more.
                if (orderListModel.list.isNullOrEmpty()) {
                    refreshLayout.finishLoadMoreWithNoMoreData()
                } else {
                    refreshLayout.finishLoadMore()
                }
            }

            // In checking mode the month picker stays hidden. Otherwise it hides only while
            // nothing is listed and no month has been picked.
            if (onlyShowCheckingOrder){
                tvMonth.visibility = View.GONE
            }else{
                // Once a month is picked the picker stays, so a month with no orders can be left.
                if (list.isNullOrEmpty() && beginTime == null) tvMonth.visibility = View.GONE
                else tvMonth.visibility = View.VISIBLE
            }

            adapter.notifyDataSetChanged()
        } else {
            // On a non-success code nothing is added, the refresh or load-more ends as on a
            // failed request, and the server message is shown only when present.
            if (isRefreshing) {
                isRefreshing = false
                refreshLayout.finishRefresh()
            }
            if (isLoadingMore) {
                isLoadingMore = false
                refreshLayout.finishLoadMore()
                // This undoes the increment from mOnLoadMoreListener. For example, a failed page 3
                // brings page back to 2, so the next load-more asks for page 3 again.
                page--
            }
            adapter.notifyDataSetChanged()
            orderListModel.message?.let { toast(it) }
        }
    }

    private lateinit var tvTip: TextView
    /**
     * A refresh restarts at page 1 with an empty list and keeps every filter.
     */
    private val mOnRefreshListener = OnRefreshListener {
        isRefreshing = true
        page = 1
        list.clear()
        getOrderList()
    }

    private val mOnLoadMoreListener = OnLoadMoreListener {
        isLoadingMore = true
        // The page is raised before the request, so getOrderList asks for the next page and
        // showResult appends it to the existing rows.
        page++
        getOrderList()
    }

    private val mActionListener = TextView.OnEditorActionListener { _, actionId, event ->
        if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
            // The keyboard's search action comes with no event; a hardware Enter searches on its
            // down event only.
            if (event == null || event.action == KeyEvent.ACTION_DOWN) {
                if (TextUtils.isEmpty(etSearch.text.toString())) {
                    "请输入工地名称".show()
                }else{
                    siteName = etSearch.text.toString()

                    // A search clears the state filter and resets the picker to its first entry.
                    // The month range is kept.
                    state = ""
                    statePosition = 0
                    page = 1
                    list.clear()
                    getOrderList()
                    closeInputKeyboard(etSearch)
                }
            }
        }

        // The search action and Enter are consumed, so the editor sends no Enter of its own after
        // the search action; any other action keeps the editor's default handling.
        actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val orderDetailIntent = Intent(this, OrderDetailActivity::class.java)
        // The position indexes list, the same list the adapter was built from.
        orderDetailIntent.putExtra("orderNo", list[position].orderNo)
        startActivity(orderDetailIntent)
        overridePendingTransition(0, 0)
    }

    /**
     * The popup is kept so that pickState can refuse to open a second one while it is shown.
     * statePosition preselects the last picked name.
     */
    private var statePickView: OrderStatePick? = null
    private var statePosition = 0
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgBack -> onBackPressed()
            R.id.layState -> pickState()
            R.id.imgSearch -> {
                etSearch.visibility = View.VISIBLE
                tvCancel.visibility = View.VISIBLE
                imgSearch.visibility = View.GONE
            }
            R.id.tvCancel -> {
                etSearch.visibility = View.GONE
                tvCancel.visibility = View.GONE
                imgSearch.visibility = View.VISIBLE

                // A cancel sets the site filter to an empty string rather than null. State and
                // month are left as they are.
                siteName = ""
                page = 1
                list.clear()
                getOrderList()
            }
            R.id.tvMonth -> pickMonth()
        }
    }

    private fun pickMonth() {
        val monthPickView = MonthPickView(0)
        monthPickView.setResultCallBack(object :MonthPickView.ResultCallBack{
            override fun onResultSure(beginTime: String, endTime: String, showTime: String) {
                tvMonth.text = showTime
                this@OrderActivity.beginTime = beginTime
                this@OrderActivity.endTime = endTime
                page = 1
                list.clear()
                getOrderList()
            }
        })
        monthPickView.show(this.supportFragmentManager,"time")
    }

    private fun pickState() {
        // A tap while the popup is visible does nothing.
        if (statePickView?.isShown == true) return
        // The names and the ids are read as parallel lists, so one position selects both the label
        // and the state code.
        val name: List<String> = DataServer.getOrderStateList()
        val id: MutableList<String> = DataServer.getOrderStateIds()
        statePickView = OrderStatePick(this, name[statePosition], name,
            OnItemClickListener { _, _, position ->
                statePickView?.dismiss()
                statePosition = position
                state = id[position]
                page = 1
                list.clear()
                // Rows are removed at once so the previous state's orders are not shown while the
                // new request runs.
                recyclerView.removeAllViews()
                getOrderList()
            })

        XPopup.Builder(this)
            .atView(line)
            .autoOpenSoftInput(true)
            .asCustom(statePickView)
            .show()
    }

    /**
     * Delivered on the main thread. Any OrderListEvent reloads from page 1 with the current
     * filters.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessage(message: OrderListEvent) {
        page = 1
        list.clear()
        getOrderList()
    }

    override fun onDestroy() {
        // This pairs with the registration in onCreate so that no events reach the activity after
        // it is destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

}
