/*
 * Shows one order, fetched by the order number passed in the launching Intent. showDetail fills
 * the labels and picks which sections appear from the order's state. In two of those states it
 * also loads the order's tasks into the RecyclerView through getOrderTask and showTaskResult,
 * which share taskList with taskAdapter. Pull-to-refresh and UpdateTaskStateEvent both rerun
 * getOrderDetail, and isRefreshing tells the handlers to stop the refresh spinner. Cancelling goes
 * through a confirm dialog, an update request and a tip dialog that posts OrderListEvent and
 * closes the screen.
 */
package com.jaltelio.site_client.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.site_client.R
import com.jaltelio.site_client.adapter.TaskAdapter
import com.jaltelio.site_client.model.event.OrderListEvent
import com.jaltelio.site_client.model.event.UpdateTaskStateEvent
import com.jaltelio.site_client.model.request.QueryTaskListBody
import com.jaltelio.site_client.model.request.UpdateStateBody
import com.jaltelio.site_client.model.response.CommonModel
import com.jaltelio.site_client.model.response.OrderInfoModel
import com.jaltelio.site_client.model.response.TaskListData
import com.jaltelio.site_client.model.response.TaskListModel
import com.jaltelio.site_client.network.ExceptionHandler
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_order_detail.*
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own item-click listener for the task list and as the click listener for the back and
 * cancel buttons, so both kinds of click are handled by methods below.
 */
class OrderDetailActivity : BaseActivity(), OnItemClickListener, View.OnClickListener {

    /**
     * Set only by the pull-to-refresh listener; whichever of showDetail or the detail error
     * handler runs first clears it and calls finishRefresh, so the spinner is stopped once per
     * refresh.
     */
    private var isRefreshing = false

    /**
     * Backing list handed to taskAdapter; it is changed only in showTaskResult, which then calls
     * notifyDataSetChanged, and onItemClick indexes into it by adapter position.
     */
    private val taskList = ArrayList<TaskListData>()
    /**
     * Lazy, so the adapter is built on first use in initView, once the Activity exists.
     */
    private val taskAdapter by lazy {
        TaskAdapter(taskList, false)
    }

    private var orderNo = ""
    /**
     * Starts empty and is filled from the detail response; cancelOrder sends whatever it holds at
     * that moment.
     */
    private var orderId = ""
    /**
     * Nothing in this class changes page, so the task query always asks for page 1.
     */
    private var page = 1
    /**
     * With the notNull delegate, reading status before initView assigns it throws
     * IllegalStateException; a missing "status" extra stores -1.
     */
    private var status by Delegates.notNull<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        // Registered here and unregistered in onDestroy, so onTaskUpdateState can only fire
        // between the two.
        EventBus.getDefault().register(this)
        initView()
    }

    private fun initView() {
        status = intent.getIntExtra("status", -1)
        // The !! throws NullPointerException when the launching Intent carries no "orderNo" extra,
        // so callers must always supply it.
        orderNo = intent.getStringExtra("orderNo")!!
        tvTitle.text = "订单信息"
        imgBack.setOnClickListener(this)
        btnCancel.setOnClickListener(this)
        recyclerView.hasFixedSize()
        taskAdapter.setOnItemClickListener(this)
        recyclerView.adapter = taskAdapter
        // mRefreshListener is a property initialised when the Activity is constructed, so it is
        // already set here even though it is declared further down.
        refreshLayout.setOnRefreshListener(mRefreshListener)
        getOrderDetail(orderNo)
    }

    private fun getOrderDetail(orderNo: String) {
        // An empty order number skips the request entirely, so no dialog is shown and no field is
        // filled.
        if (orderNo.isEmpty()) return
        // Network work runs on the io scheduler and results are observed on the main thread, so
        // the handlers below may touch views directly.
        loadingDialog.show()
        addDisposables(
            RetrofitManager.apiOrderHelper
                .getOrderInfo(DataServer.mUserEnterpriseId, orderNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { it ->
                        showDetail(it)
                    }, {
                        // Error path: the error goes to requestFailed and, for a pull-to-refresh,
                        // the spinner is stopped here because showDetail does not run.
                        requestFailed(it)
                        if (isRefreshing) {
                            isRefreshing = false
                            refreshLayout.finishRefresh()
                        }
                    }, {
                        loadingDialog.dismiss()
                    })
        )
    }

    private fun showDetail(result: OrderInfoModel) {
        // Dismissed here as soon as data arrives, in addition to the onComplete callback.
        loadingDialog.dismiss()
        if (isRefreshing) {
            isRefreshing = false
            refreshLayout.finishRefresh()
        }
        // Any code other than 1 is treated as a refusal: the message is toasted and no field below
        // is updated.
        if (result.code != 1) {
            toast(result.message)
            return
        }
        // Each state shows its own sections; a state outside 0 to 5 matches no branch, and only
        // the common fields below are filled.
        when (result.data.state) {
            0 -> {
                tvOrderStatus.text = "待审核"
                layoutOrderInfo.visibility = View.VISIBLE
                bottomCheck.visibility = View.VISIBLE
            }
            1 -> {
                tvOrderStatus.text = "计划安排中"
                layoutOrderInfo.visibility = View.VISIBLE
            }
            2 -> {
                tvOrderStatus.text = "实验室配比中"
                layoutOrderInfo.visibility = View.VISIBLE
            }
            3 -> {
                tvOrderStatus.text = "调度中"
                layoutScheduling.visibility = View.VISIBLE
                // Opens OrderInfoActivity for the same order number; passing 0, 0 to
                // overridePendingTransition suppresses the transition animation, as every
                // navigation in this class does.
                layoutScheduling.setOnClickListener {
                    val intent = Intent(this@OrderDetailActivity, OrderInfoActivity::class.java)
                    intent.putExtra("orderNo", orderNo)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                }
                // Only states 3 and 4 load tasks. showTaskResult clears the list first, so a refresh
                // or event reload does not duplicate rows.
                getOrderTask()
                recyclerView.visibility = View.VISIBLE
            }
            4 -> {
                tvOrderStatus.text = "已完成"
                layoutScheduling.visibility = View.VISIBLE
                layoutScheduling.setOnClickListener {
                    val intent = Intent(this@OrderDetailActivity, OrderInfoActivity::class.java)
                    intent.putExtra("orderNo", orderNo)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                }
                getOrderTask()
                recyclerView.visibility = View.VISIBLE
            }
            5 -> {
                tvOrderStatus.text = "已关闭"
                layoutOrderInfo.visibility = View.VISIBLE
                layoutClosed.visibility = View.VISIBLE
                tvReason.text = result.data.reason
            }
        }
        // Kept as a string because cancelOrder passes it as text in UpdateStateBody.
        orderId = result.data.id.toString()
        //status 0待审核 1计划安排中 2实验室配比中 3调度中  4已完成 5已关闭
        tvOrderNumber.text = result.data.orderNo
        tvOrderTime11.text = result.data.createTime
        tvCreateTime.text = result.data.createTime
        tvEnterpriseName.text = result.data.enterpriseName
        tvOrderNo.text = result.data.orderNo
        tvBuildUnit.text = result.data.buildUnit
        tvSiteName.text = result.data.siteName
        tvProjectName.text = result.data.enterpriseName
        tvAddress.text = result.data.address
        tvConstrucLocation.text = result.data.construcLocation
        tvConstrucTime.text = result.data.construcTime
        // The grade is prefixed with "C", so a grade of 30 is shown as C30 in both places.
        tvGrade.text = "C" + result.data.grade
        tvSumGrade.text = "C" + result.data.grade
        tvOrderCubeCount.text = result.data.orderCubeCount
        tvSumCount.text = result.data.orderCubeCount
        tvSlump.text = result.data.slump
        tvConstrucType.text = result.data.construcType
        tvContact.text = result.data.contact
        tvContactPhone.text = result.data.contactPhone
        tvRemark.text = result.data.remark
        /**
         * 快凝早强混凝土  laySpecialConcrete
         * 纤维混凝土  layFibre
         * 补偿收缩混凝土  layExpansive
         * 抗渗等级  layImperviousLevel
         * 抗冻等级  layRefuseLap
         * 早强混凝土（低温、超低温）） layEarlyStrength
         * 其他特种混凝土  layOtherType
         */
        val specialConcrete = result.data.specialConcrete
        val fibre = result.data.fibre
        val expansive = result.data.expansive
        val imperviousLevel = result.data.imperviousLevel
        val refuseLap = result.data.refuseLap
        val earlyStrength = result.data.earlyStrength
        val otherType = result.data.otherType
        val togeInfor = result.data.togeInfor
        val startInterval = result.data.startInterval
        // Every optional concrete property follows this rule: the row and its divider are shown
        // only when the value is non-empty and not the literal "无", otherwise both are hidden, so
        // an order whose fibre is "无" shows no fibre row.
        if (specialConcrete.isNotEmpty() && "无" != specialConcrete) {
            tvSpecialConcrete.text = specialConcrete
            laySpecialConcrete.visibility = View.VISIBLE
            dividerSpecialConcrete.visibility = View.VISIBLE
        } else {
            laySpecialConcrete.visibility = View.GONE
            dividerSpecialConcrete.visibility = View.GONE
        }
        if (fibre.isNotEmpty() && "无" != fibre) {
            tvFibre.text = fibre
            layFibre.visibility = View.VISIBLE
            dividerFibre.visibility = View.VISIBLE
        } else {
            layFibre.visibility = View.GONE
            dividerFibre.visibility = View.GONE
        }
        if (expansive.isNotEmpty() && "无" != expansive) {
            tvExpansive.text = expansive
            layExpansive.visibility = View.VISIBLE
            dividerExpansive.visibility = View.VISIBLE
        } else {
            layExpansive.visibility = View.GONE
            dividerExpansive.visibility = View.GONE
        }
        if (imperviousLevel.isNotEmpty() && "无" != imperviousLevel) {
            tvImperviousLevel.text = imperviousLevel
            layImperviousLevel.visibility = View.VISIBLE
            dividerImperviousLevel.visibility = View.VISIBLE
        } else {
            layImperviousLevel.visibility = View.GONE
            dividerImperviousLevel.visibility = View.GONE
        }
        if (refuseLap.isNotEmpty() && "无" != refuseLap) {
            tvRefuseLap.text = refuseLap
            layRefuseLap.visibility = View.VISIBLE
            dividerRefuseLap.visibility = View.VISIBLE
        } else {
            layRefuseLap.visibility = View.GONE
            dividerRefuseLap.visibility = View.GONE
        }
        if (earlyStrength.isNotEmpty() && "无" != earlyStrength) {
            tvEarlyStrength.text = earlyStrength
            layEarlyStrength.visibility = View.VISIBLE
            dividerEarlyStrength.visibility = View.VISIBLE
        } else {
            layEarlyStrength.visibility = View.GONE
            dividerEarlyStrength.visibility = View.GONE
        }
        if (otherType.isNotEmpty() && "无" != otherType) {
            tvOtherType.text = otherType
            layOtherType.visibility = View.VISIBLE
            dividerOtherType.visibility = View.VISIBLE
        } else {
            layOtherType.visibility = View.GONE
            dividerOtherType.visibility = View.GONE
        }
        // togeInfor is an integer flag: only 1 picks the first label; 0 or any other value picks
        // the second.
        if (togeInfor == 1) {
            tvTogeInfor.text = "需要"
        } else {
            tvTogeInfor.text = "不需要"
        }
        if (startInterval.isNotEmpty() && "无" != startInterval) {
            tvStartInterval.text = startInterval
            layStartInterval.visibility = View.VISIBLE
            dividerStartInterval.visibility = View.VISIBLE
        } else {
            layStartInterval.visibility = View.GONE
            dividerStartInterval.visibility = View.GONE
        }
        try {
            tvCompletedCount.text = result.data.orderDoneCubeCount
            if (result.data.orderDoneCubeCount.toDouble() > 0) {
                layDoneCount.visibility = View.VISIBLE
            } else
                layDoneCount.visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getOrderTask() {
        // The list is cleared only when the response arrives, in showTaskResult, so the old rows
        // stay on screen until then and a failed request leaves them as they are.
        loadingDialog.show()
        // Only the order number, page and "100" are filled in; the other nine query fields are
        // null.
        val body = QueryTaskListBody(
            orderNo, page.toString(), "100",
            null, null, null, null, null, null, null, null, null
        )
        addDisposables(
            RetrofitManager.apiOrderHelper
                .getTaskList(DataServer.mUserEnterpriseId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { it ->
                        showTaskResult(it)
                    }, {
                        requestFailed(it)
                    }, {
                        loadingDialog.dismiss()
                    })
        )
    }

    private fun showTaskResult(result: TaskListModel) {
        // Cleared here rather than before the request, so two overlapping reloads do not both
        // append to the same list.
        taskList.clear()
        // On a failing code the list stays empty after the clear, so the adapter is still notified
        // and the old rows disappear along with the toast.
        if (result.code == 1) {
            taskList.addAll(result.list)
            // An empty list makes layNumber INVISIBLE rather than GONE, so it keeps its space in
            // the layout; for 7 tasks the counter shows 7.
            if (taskList.size > 0) {
                layNumber.visibility = View.VISIBLE
                tvTaskNumber.text = taskList.size.toString()
            } else
                layNumber.visibility = View.INVISIBLE
        } else {
            toast(result.message)
        }
        taskAdapter.notifyDataSetChanged()
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val intent = Intent(this, TaskDetailActivity::class.java)
        // position comes from the adapter, which reads taskList, so it matches taskList as long as
        // the list changes only together with a notify call.
        intent.putExtra("taskNo", taskList[position].taskNo)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    override fun onClick(v: View?) {
        // A tap is ignored whenever ViewUtil.isFastClick returns true.
        if (ViewUtil.isFastClick()) return
        when (v?.id) {
            R.id.imgBack -> onBackPressed()
            // cancelOrder runs only from the dialog's confirm callback; the second callback is
            // empty, so dismissing the dialog leaves the order unchanged.
            R.id.btnCancel -> DialogUtil.showNoTitleDialog(
                this, "确定要撤销此订单？",
                "确定", "取消", {
                    cancelOrder()
                }, {
                }
            )
        }
    }

    private fun cancelOrder() {
        loadingDialog.show()
        // Combines orderId from the detail response with the current user id; the two fixed string
        // codes and the null fields are sent as they stand.
        val body = UpdateStateBody(
            orderId,
            orderNo,
            null,
            DataServer.mUserId.toString(),
            null,
            "5",
            "0"
        )
        addDisposables(
            RetrofitManager.apiOrderHelper
                .updateState(DataServer.mUserEnterpriseId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { it ->
                        showUpdateResult(it)
                    }, {
                        requestFailed(it)
                    }, {
                        loadingDialog.dismiss()
                    })
        )
    }

    private fun showUpdateResult(result: CommonModel) {
        // On success the screen closes only after the user confirms the tip dialog, and
        // OrderListEvent is posted before finish() is called.
        if (result.code == 1) {
            DialogUtil.showTipDialog(
                this, "撤销成功!", "确定"
            ) {
                EventBus.getDefault().post(OrderListEvent())
                finish()
            }
        } else {
            // A failing code and its message are passed through ExceptionHandler.handleException,
            // and the resulting text is toasted.
            toast(ExceptionHandler.handleException(result.code, result.message))
        }
    }

    /*下拉刷新*/
    private val mRefreshListener = OnRefreshListener {
        // Marks the reload as a refresh so the result or error handler stops the spinner;
        // resetView has an empty body, so the reload is the only effect.
        isRefreshing = true
        resetView()
        getOrderDetail(orderNo)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTaskUpdateState(event: UpdateTaskStateEvent) {
        getOrderDetail(orderNo)
    }

    private fun resetView() {}
}
