/*
 * Shows one transport task's detail screen, loaded by the task number passed in the launching
 * intent. getTaskDetail fetches the task, and on success showTaskInfo fills the task views and
 * sets the status label. It then chains two more requests: the parent order (showDetail) and
 * sub-info (showSubTaskInfo), which can replace the reject/stop reason text. getTaskNodeRecords
 * runs alongside and fills a RecyclerView timeline. Pull-to-refresh and an EventBus
 * UpdateTaskStateEvent both reset the state-dependent views and rerun the two top-level loaders in
 * the same order.
 */
package com.jaltelio.site_client.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.luck.picture.lib.entity.LocalMedia
import com.jaltelio.common_library.utils.ImageUtils
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.site_client.R
import com.jaltelio.site_client.adapter.TaskNodeAdapter
import com.jaltelio.site_client.model.event.UpdateTaskStateEvent
import com.jaltelio.site_client.model.response.OrderInfoModel
import com.jaltelio.site_client.model.response.TaskInfoModel
import com.jaltelio.site_client.model.response.TaskSubInfoModel
import com.jaltelio.site_client.model.response.TaskTimeNode
import com.jaltelio.site_client.model.response.TaskTimeNodeModel
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves as its own click listener. showInfo and the state-4 branch of showTaskInfo register
 * `this` on their views, and onClick routes by view id.
 */
class PrepareTaskDetailActivity : BaseActivity(), View.OnClickListener {
    /**
     * Backing list that the adapter holds by reference. showTaskTimeNode clears and refills it in
     * place, so the same adapter instance sees the new rows once notifyDataSetChanged runs.
     */
    private val list = arrayListOf<TaskTimeNode>()
    /**
     * Created lazily on first access, which happens in the first successful showTaskTimeNode.
     */
    private val adapter by lazy { TaskNodeAdapter(list) }
    /**
     * These identifiers start empty and are filled by showInfo from the latest task response. A
     * click before that response passes empty strings in the intent extras.
     */
    private var vehicleId = ""
    private var taskNo = ""
    private var orderNo = ""
    private var taskId = ""
    private var phone = ""
    private var plateNo = ""
    /**
     * Image paths from the task response. showInfo clears it before refilling, so repeated
     * refreshes replace the images rather than append duplicates.
     */
    private var imageList = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_detail)
        // Registration here is paired with unregister in onDestroy. Update events are therefore
        // delivered for the whole lifetime of the activity, including while activities it started
        // are on top.
        EventBus.getDefault().register(this)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = "运输详情"
        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            onBackPressed()
        }
        // Precondition: the launching intent must carry a "taskNo" string extra. If it is absent,
        // `!!` throws NullPointerException before any request starts.
        taskNo = intent.getStringExtra("taskNo")!!
        // Both loaders start at once and return early on an empty taskNo, so taskNo must be
        // assigned first.
        getTaskDetail()
        getTaskNodeRecords()
        // mRefreshListener is a property initialised when the object is constructed, so it is
        // already non-null here even though it is declared further down.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(mRefreshListener)
    }

    /**
     * Fetches the task by enterprise id and taskNo. Success goes to showTaskInfo, which drives the
     * order and sub-info requests, so the whole upper part of the screen depends on this call.
     */
    private fun getTaskDetail() {
        if (TextUtils.isEmpty(taskNo)) {
            return
        }
        // All the loaders show the same dialog and dismiss it when their stream completes or fails.
        loadingDialog.show()
        addDisposables(
            RetrofitManager.apiOrderHelper.getTaskInfo(DataServer.mUserEnterpriseId, taskNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showTaskInfo(it)
                }, {
                    requestFailed(it)
                    // On error the refresh spinner is stopped here, because the success path that
                    // normally stops it is never reached.
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                }, {
                    loadingDialog.dismiss()
                })
        )
    }

    /**
     * The parameter shadows the field orderNo and comes straight from the task response. An empty
     * value returns before the dialog is shown.
     */
    private fun getOrderDetail(orderNo: String) {
        if (TextUtils.isEmpty(orderNo)) {
            return
        }
        loadingDialog.show()
        addDisposables(
            RetrofitManager.apiOrderHelper.getOrderInfo(DataServer.mUserEnterpriseId, orderNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showDetail(it)
                }, {
                    requestFailed(it)
                }, {
                    loadingDialog.dismiss()
                })
        )
    }

    /**
     * Loads the timeline records for taskNo independently of the task detail. Success goes to
     * showTaskTimeNode.
     */
    private fun getTaskNodeRecords() {
        if (TextUtils.isEmpty(taskNo)) {
            return
        }
        loadingDialog.show()
        addDisposables(
            RetrofitManager.apiOrderHelper.getTaskRecords(DataServer.mUserEnterpriseId, taskNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showTaskTimeNode(it)
                }, {
                    requestFailed(it)
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                }, {
                    loadingDialog.dismiss()
                })
        )
    }

    /**
     * Only code 1 replaces the timeline rows. Any other code shows the message and leaves the
     * previous rows in place.
     */
    private fun showTaskTimeNode(model: TaskTimeNodeModel) {
        if (model.code == 1) {
            this.list.clear()

            // Only records whose currentState lies in 3 to 7 inclusive are kept. For example,
            // states [1, 3, 5, 8] keep only the records with 3 and 5.
            list.addAll(model.list.filter { it.currentState in 3..7 })

            // The same adapter is reattached on every successful load. This is harmless, because
            // the instance and its list do not change.
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            adapter.notifyDataSetChanged()
        } else {
            toast(model.message)
        }
        // The spinner stops whatever the response code was, so a refresh never hangs after a non-1
        // reply.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
    }

    /**
     * Fills the order section. The dialog is dismissed before the code is checked. A code other
     * than 1 leaves every order field unchanged and shows no message.
     */
    private fun showDetail(model: OrderInfoModel) {
        loadingDialog.dismiss()
        if (model.code == 1) {
            findViewById<TextView>(R.id.tvCreateTime1).text = model.data.createTime
            findViewById<TextView>(R.id.tvEnterpriseName1).text = model.data.enterpriseName
            findViewById<TextView>(R.id.tvOrderNo1).text = model.data.orderNo
            findViewById<TextView>(R.id.tvBuildUnit1).text = model.data.buildUnit
            findViewById<TextView>(R.id.tvSiteName1).text = model.data.siteName
            findViewById<TextView>(R.id.tvAddress1).text = model.data.address
            findViewById<TextView>(R.id.tvConstrucLocation1).text = model.data.construcLocation
            // The grade is prefixed with "C": a grade of 30 displays as "C30".
            findViewById<TextView>(R.id.tvGrade1).text = "C${model.data.grade}"
            findViewById<TextView>(R.id.tvOrderCubeCount1).text = model.data.orderCubeCount
            findViewById<TextView>(R.id.tvSlump1).text = model.data.slump
            findViewById<TextView>(R.id.tvConstrucType1).text = model.data.construcType
            findViewById<TextView>(R.id.tvContact1).text = model.data.contact
            // A null contactPhone is shown as an empty string instead of the text "null".
            findViewById<TextView>(R.id.tvContactPhone1).text = model.data.contactPhone ?: ""
            findViewById<TextView>(R.id.tvRemark1).text = model.data.remark
            findViewById<TextView>(R.id.tvConstrucTime1).text = model.data.construcTime

            val specialConcrete = model.data.specialConcrete//特殊混凝土
            val fibre = model.data.fibre//纤维
            val expansive = model.data.expansive//膨胀剂
            val imperviousLevel = model.data.imperviousLevel//抗渗
            val refuseLap = model.data.refuseLap//抗裂防渗
            val earlyStrength = model.data.earlyStrength//早强
            val otherType = model.data.otherType//其他混凝土
            val togeInfor = model.data.togeInfor//是否需要配合比（1：需要 0:不需要）
            val startInterval = model.data.startInterval//启运间隔
            // The optional concrete rows all follow the same rule. A row and its divider become
            // visible only when the value is non-empty and differs from "无"; otherwise both are
            // hidden, so no empty row is left behind.
            if ((specialConcrete.isNotEmpty()) && ("无" != specialConcrete)) {//特殊混凝土
                findViewById<TextView>(R.id.tvSpecialConcrete).text = specialConcrete
                findViewById<LinearLayout>(R.id.laySpecialConcrete).visibility = View.VISIBLE
                findViewById<View>(R.id.dividerSpecialConcrete).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.laySpecialConcrete).visibility = View.GONE
                findViewById<View>(R.id.dividerSpecialConcrete).visibility = View.GONE
            }

            if ((fibre.isNotEmpty()) && ("无" != fibre)) {//纤维
                findViewById<TextView>(R.id.tvFibre).text = fibre
                findViewById<LinearLayout>(R.id.layFibre).visibility = View.VISIBLE
                findViewById<View>(R.id.dividerFibre).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.layFibre).visibility = View.GONE
                findViewById<View>(R.id.dividerFibre).visibility = View.GONE
            }

            if ((expansive.isNotEmpty()) && ("无" != expansive)) {//膨胀剂
                findViewById<TextView>(R.id.tvExpansive).text = expansive
                findViewById<LinearLayout>(R.id.layExpansive).visibility = View.VISIBLE
                findViewById<View>(R.id.dividerExpansive).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.layExpansive).visibility = View.GONE
                findViewById<View>(R.id.dividerExpansive).visibility = View.GONE
            }

            if ((imperviousLevel.isNotEmpty()) && ("无" != imperviousLevel)) {//抗渗
                findViewById<TextView>(R.id.tvImperviousLevel).text = imperviousLevel
                findViewById<LinearLayout>(R.id.layImperviousLevel).visibility = View.VISIBLE
                findViewById<View>(R.id.dividerImperviousLevel).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.layImperviousLevel).visibility = View.GONE
                findViewById<View>(R.id.dividerImperviousLevel).visibility = View.GONE
            }

            if ((refuseLap.isNotEmpty()) && ("无" != refuseLap)) {//抗裂防渗
                findViewById<TextView>(R.id.tvRefuseLap).text = refuseLap
                findViewById<LinearLayout>(R.id.layRefuseLap).visibility = View.VISIBLE
                findViewById<View>(R.id.dividerRefuseLap).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.layRefuseLap).visibility = View.GONE
                findViewById<View>(R.id.dividerRefuseLap).visibility = View.GONE
            }

            if ((earlyStrength.isNotEmpty()) && ("无" != earlyStrength)) {//早强
                findViewById<TextView>(R.id.tvEarlyStrength).text = earlyStrength
                findViewById<LinearLayout>(R.id.layEarlyStrength).visibility = View.VISIBLE
                findViewById<View>(R.id.dividerEarlyStrength).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.layEarlyStrength).visibility = View.GONE
                findViewById<View>(R.id.dividerEarlyStrength).visibility = View.GONE
            }

            if ((otherType.isNotEmpty()) && ("无" != otherType)) {//其他混凝土
                findViewById<TextView>(R.id.tvOtherType).text = otherType
                // This container is a RelativeLayout, unlike the LinearLayout rows. The type
                // argument must match the layout's view class or the cast fails at runtime.
                findViewById<RelativeLayout>(R.id.layOtherType).visibility = View.VISIBLE
                findViewById<View>(R.id.dividerOtherType).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.layOtherType).visibility = View.GONE
                findViewById<View>(R.id.dividerOtherType).visibility = View.GONE
            }
            // Only exactly 1 selects the first label. Any other value, including unexpected ones,
            // shows the second.
            if (1 == togeInfor) {//是否需要配合比
                findViewById<TextView>(R.id.tvTogeInfor).text = "需要"
            } else {
                findViewById<TextView>(R.id.tvTogeInfor).text = "不需要"
            }
            if ((startInterval.isNotEmpty()) && ("无" != startInterval)) {//启运间隔
                findViewById<TextView>(R.id.tvStartInterval).text = startInterval
                findViewById<LinearLayout>(R.id.layStartInterval).visibility = View.VISIBLE
                findViewById<View>(R.id.dividerStartInterval).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.layStartInterval).visibility = View.GONE
                findViewById<View>(R.id.dividerStartInterval).visibility = View.GONE
            }
        }
    }

    /**
     * Handles the task response. A code other than 1 only shows a toast, so the previous views
     * stay as they were.
     */
    private fun showTaskInfo(model: TaskInfoModel) {
        if (model.code == 1) {
            // The order request is started before the task views are filled. Its result arrives
            // later through showDetail.
            getOrderDetail(model.data.orderNo)
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            showInfo(model)
            // Each branch only makes views VISIBLE and never hides any. Correct display after a
            // state change relies on resetView having run first; for example, a task moving from 4
            // to 5 would otherwise keep the receive/reject bar.
            when (model.data.state) {
                0 -> {
                    findViewById<TextView>(R.id.tvOrderStatus).text = "生产中"
                    findViewById<View>(R.id.layTaskOrder).visibility = View.VISIBLE
                }
                1 -> {
                    findViewById<TextView>(R.id.tvOrderStatus).text = "待装料"
                    findViewById<View>(R.id.layTaskOrder).visibility = View.VISIBLE
                }
                2 -> {
                    findViewById<TextView>(R.id.tvOrderStatus).text = "装料中"
                    findViewById<View>(R.id.layTaskOrder).visibility = View.VISIBLE
                }

                3 -> {
                    findViewById<TextView>(R.id.tvOrderStatus).text = "运输中"
                    findViewById<View>(R.id.layTaskOrder).visibility = View.VISIBLE
                    findViewById<View>(R.id.layoutTime).visibility = View.VISIBLE
                }
                4 -> {
                    findViewById<TextView>(R.id.tvOrderStatus).text = "已送达"
                    findViewById<View>(R.id.layoutTime).visibility = View.VISIBLE
                    // Only state 4 shows the bottom bar, and only here do the receive and reject
                    // buttons get their click listener.
                    findViewById<View>(R.id.layBottom).visibility = View.VISIBLE
                    findViewById<View>(R.id.layTaskOrder).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.btnReceive).setOnClickListener(this)
                    findViewById<TextView>(R.id.btnReject).setOnClickListener(this)
                }
                5 -> {
                    findViewById<TextView>(R.id.tvOrderStatus).text = "已签收"
                    findViewById<View>(R.id.layoutTime).visibility = View.VISIBLE
                    findViewById<View>(R.id.layTaskOrder).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvLook).visibility = View.VISIBLE
                }
                6 -> {
                    findViewById<TextView>(R.id.tvOrderStatus).text = "已拒收"
                    findViewById<View>(R.id.layoutTime).visibility = View.VISIBLE
                    findViewById<View>(R.id.layoutReject).visibility = View.VISIBLE
                    findViewById<View>(R.id.layTaskOrder).visibility = View.VISIBLE
                }
                7 -> {
                    findViewById<View>(R.id.layoutTime).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvOrderStatus).text = "已终止"
                    findViewById<View>(R.id.layoutStop).visibility = View.VISIBLE
                    findViewById<View>(R.id.layTaskOrder).visibility = View.VISIBLE
                }
                8 -> {
                    findViewById<TextView>(R.id.tvOrderStatus).text = "卸料中"
                    findViewById<View>(R.id.layTaskOrder).visibility = View.VISIBLE
                }
                9 -> {
                    findViewById<TextView>(R.id.tvOrderStatus).text = "返程中"
                    findViewById<View>(R.id.layTaskOrder).visibility = View.VISIBLE
                }
                // In state 10 the label comes from siteFinishState. Values 5, 6 and 7 repeat the
                // top-level branches for those states, and 10 shows a completed label. Any other
                // value leaves the status label and the optional layouts untouched.
                10 -> {
                    when (model.data.siteFinishState) {
                        5 -> {
                            findViewById<TextView>(R.id.tvOrderStatus).text = "已签收"
                            findViewById<View>(R.id.layoutTime).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvLook).visibility = View.VISIBLE
                            findViewById<View>(R.id.layTaskOrder).visibility = View.VISIBLE
                        }
                        6 -> {
                            findViewById<TextView>(R.id.tvOrderStatus).text = "已拒收"
                            findViewById<View>(R.id.layoutTime).visibility = View.VISIBLE
                            findViewById<View>(R.id.layoutReject).visibility = View.VISIBLE
                            findViewById<View>(R.id.layTaskOrder).visibility = View.VISIBLE
                        }
                        7 -> {
                            findViewById<TextView>(R.id.tvOrderStatus).text = "已终止"
                            findViewById<View>(R.id.layoutTime).visibility = View.VISIBLE
                            findViewById<View>(R.id.layoutStop).visibility = View.VISIBLE
                            findViewById<View>(R.id.layTaskOrder).visibility = View.VISIBLE
                        }
                        10 -> {
                            findViewById<TextView>(R.id.tvOrderStatus).text = "已完成"
                            findViewById<View>(R.id.layoutTime).visibility = View.VISIBLE
                            findViewById<View>(R.id.layTaskOrder).visibility = View.VISIBLE
                        }
                    }
                }
            }
        } else {
            toast(model.message)
        }
    }

    /**
     * Copies the task identifiers into fields for later clicks and fills the task section. It then
     * requests sub-info using this response's order number and state.
     */
    private fun showInfo(model: TaskInfoModel) {
        vehicleId = model.data.vehicleId
        // taskNo is replaced with the server's value, and every later request and intent extra
        // uses this value.
        taskNo = model.data.taskNo
        taskId = model.data.id.toString()
        orderNo = model.data.orderNo
        // A null driverPhone becomes empty, which hides the phone icon below.
        phone = model.data.driverPhone ?: ""
        plateNo = model.data.plateNo
        imageList.clear()
        imageList.addAll(model.data.imageList);
        findViewById<TextView>(R.id.tvTaskNo1).text = model.data.taskNo
        findViewById<TextView>(R.id.tvOrderNo2).text = model.data.orderNo
        findViewById<TextView>(R.id.tvEnterpriseName2).text = model.data.enterpriseName
        findViewById<TextView>(R.id.tvGrade2).text = "C${model.data.grade}"
        findViewById<TextView>(R.id.tvImperviousLevel2).text = model.data.imperviousLevel
        findViewById<TextView>(R.id.tvConstructLocation2).text = model.data.construcLocation
        findViewById<TextView>(R.id.tvConstrucType2).text = model.data.construcType
        findViewById<TextView>(R.id.tvPlantNo1).text = model.data.plateNo
        findViewById<TextView>(R.id.tvDriverName1).text = model.data.driverName
        try {
            // The vehicle volume wins when it parses to a positive number. For example, "12.5"
            // shows "12.5m³", while "" or "0" falls back to taskCubeCount.
            if (model.data.vehicleCubeWeigh.isNotEmpty() && (model.data.vehicleCubeWeigh.toDouble() > 0)) {
                findViewById<TextView>(R.id.tvCount1).text = "${model.data.vehicleCubeWeigh}m³"
            } else {
                findViewById<TextView>(R.id.tvCount1).text = "${model.data.taskCubeCount}m³"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Both reason views get the same reasonStr. Which one is visible depends on whether state
        // 6 or 7 showed its layout. showSubTaskInfo may replace both later.
        findViewById<TextView>(R.id.tvRejectReason1).text = model.data.reasonStr
        findViewById<TextView>(R.id.tvStopReason1).text = model.data.reasonStr

        // Empty plateNo or phone hides only the icons. The plate and driver-name text views below
        // still receive click listeners.
        if (TextUtils.isEmpty(plateNo)) {
            findViewById<ImageView>(R.id.imgLocation1).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.imgLocation1).visibility = View.VISIBLE
        }
        if (TextUtils.isEmpty(phone)) {
            findViewById<ImageView>(R.id.imgPhone1).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.imgPhone1).visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.imgLocation1).setOnClickListener(this)
        findViewById<TextView>(R.id.tvPlantNo1).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgPhone1).setOnClickListener(this)
        findViewById<TextView>(R.id.tvDriverName1).setOnClickListener(this)
        findViewById<TextView>(R.id.tvLook).setOnClickListener(this)
        findViewById<TextView>(R.id.tvLook1).setOnClickListener(this)
        // Both labels show the same count. For example, three images yield "(3张)" in each.
        findViewById<TextView>(R.id.tvLook1).text = "查看图片(${imageList.size}张)"
        findViewById<TextView>(R.id.tvLook).text = "查看运输单据(${imageList.size}张)"
        // The numeric state is sent as text, so state 4 becomes "4".
        getSubInfoDetail(model.data.orderNo, model.data.state.toString())
    }

    /**
     * Uses the field taskNo, already updated by showInfo, together with the given order number and
     * state. It returns without showing the dialog if any of the three is empty.
     */
    private fun getSubInfoDetail(orderNo: String, state: String) {
        if (TextUtils.isEmpty(taskNo)) {
            return
        }
        if (TextUtils.isEmpty(orderNo)) {
            return
        }
        if (TextUtils.isEmpty(state)) {
            return
        }
        loadingDialog.show()
        addDisposables(
            RetrofitManager.apiOrderHelper
                .getTaskSubInfo(DataServer.mUserEnterpriseId, taskNo, orderNo, state)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showSubTaskInfo(it)
                }, {
                    requestFailed(it)
                }, {
                    loadingDialog.dismiss()
                })
        )
    }

    private fun showSubTaskInfo(model: TaskSubInfoModel) {
        // Both reason views are overwritten with reason only when the response succeeds and
        // reason is non-empty. Otherwise reasonStr from showInfo stays.
        if ((model.code == 1) && model.data.reason.isNotEmpty()) {
            findViewById<TextView>(R.id.tvRejectReason1).text = model.data.reason
            findViewById<TextView>(R.id.tvStopReason1).text = model.data.reason
        }
    }

    override fun onClick(v: View?) {
        // A rapid repeat tap is ignored, so one click cannot open two activities.
        if (ViewUtil.isFastClick()) {
            return
        }
        when (v?.id) {
            // The plate text and the location icon both open the map with type "3" and the current
            // plateNo.
            R.id.imgLocation1, R.id.tvPlantNo1 -> {
                val intent = Intent(this@PrepareTaskDetailActivity, MapActivity::class.java)
                intent.putExtra("type", "3")
                intent.putExtra("plateNo", plateNo)
                startActivity(intent)
                // Passing 0, 0 disables the open transition animation. The same call follows each
                // startActivity below.
                overridePendingTransition(0, 0)
            }
            R.id.imgPhone1, R.id.tvDriverName1 -> {
                callPhone(phone)
            }
            // Receive and reject send the same four extras, all taken from the last showInfo.
            R.id.btnReceive -> {
                val intent = Intent(this@PrepareTaskDetailActivity, SignForTaskActivity::class.java)
                intent.putExtra("vehicleId", vehicleId)
                intent.putExtra("taskNo", taskNo)
                intent.putExtra("taskId", taskId)
                intent.putExtra("orderNo", orderNo)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
            R.id.btnReject -> {
                val intent = Intent(this@PrepareTaskDetailActivity, RejectTaskActivity::class.java)
                intent.putExtra("vehicleId", vehicleId)
                intent.putExtra("taskNo", taskNo)
                intent.putExtra("taskId", taskId)
                intent.putExtra("orderNo", orderNo)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
            R.id.tvLook, R.id.tvLook1 -> {
                // This local list shadows the timeline field, so the adapter data is not affected.
                val list = ArrayList<LocalMedia>()
                imageList.forEach {
                    // Each stored image string becomes the path of a LocalMedia, with duration 0
                    // and chooseModel 0.
                    list.add(LocalMedia().apply { path = it; duration = 0L; chooseModel = 0; mimeType = "MIME_TYPE_JPEG" })
                }
                // The viewer opens at index 0. An empty imageList passes an empty list.
                ImageUtils.lookPic(this@PrepareTaskDetailActivity, 0, list)
            }
        }
    }

    /**
     * Restores the baseline visibility before a reload. The task section is shown, and every
     * layout that showTaskInfo can switch on is hidden again.
     */
    private fun resetView() {
        findViewById<View>(R.id.layoutTaskInfo).visibility = View.VISIBLE
        findViewById<View>(R.id.layoutTime).visibility = View.GONE
        findViewById<View>(R.id.layoutReject).visibility = View.GONE
        findViewById<View>(R.id.layoutStop).visibility = View.GONE
        findViewById<View>(R.id.layBottom).visibility = View.GONE
        findViewById<View>(R.id.layTaskOrder).visibility = View.GONE
        findViewById<TextView>(R.id.tvLook).visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so the view changes in resetView and the dialog calls run on
     * the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTaskUpdateState(event: UpdateTaskStateEvent) {
        // This is the same reset-then-reload order as pull-to-refresh. resetView must come first
        // so that state layouts left over from before are cleared.
        resetView()
        getTaskDetail()
        getTaskNodeRecords()
    }

    /**
     * Pull-to-refresh handler. The spinner it starts is stopped by whichever of the loaders'
     * finishRefresh calls runs.
     */
    private val mRefreshListener = OnRefreshListener {
        resetView()
        getTaskDetail()
        getTaskNodeRecords()
    }
}
