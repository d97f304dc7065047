/*
 * Shows the detail screen for one transport task. It reads a task number from the launching
 * intent, then starts the task-info and node-record requests through RetrofitManager on the io
 * scheduler and renders each result on the main thread. A successful task response sets off two
 * more requests: one for the order details and one for sub-info, whose reason text can replace the
 * reason shown first. Values copied from the task response (plate number, driver phone, image
 * paths) are kept in properties that the click handler reads later. Pull-to-refresh and an
 * EventBus UpdateTaskStateEvent both reset the state-dependent sections and reload both requests.
 */
package com.jaltelio.site_client.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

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
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_task_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TaskDetailActivity : BaseActivity(), View.OnClickListener {

    /**
     * Backing list for the adapter. It is cleared and refilled in place, so the adapter built on
     * this same instance sees each update.
     */
    private val list: ArrayList<TaskTimeNode> = ArrayList()
    /**
     * Built on first access, which happens in showTaskTimeNode, and bound for its whole life to
     * the list above.
     */
    private val adapter by lazy {
        TaskNodeAdapter(list)
    }

    /**
     * These values are empty until showInfo copies them from a successful task response. The click
     * handlers read them, so clicks made before that response see empty strings.
     */
    private var vehicleId: String = ""
    private var taskNo: String = ""
    private var orderNo: String = ""
    private var taskId: String = ""
    private var phone: String = ""
    private var plateNo: String = ""

    /**
     * Image paths from the latest task response. They feed the preview in onClick and the counts
     * in the tvLook labels.
     */
    private var imageList = ArrayList<String>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_detail)
        // Registering here is paired with unregistering in onDestroy. Without it,
        // onTaskUpdateState would never be delivered.
        EventBus.getDefault().register(this)
        initView()
    }

    private fun initView() {
        tvTitle.text = "运输详情"
        imgBack.setOnClickListener { onBackPressed() }
        // The !! throws if the intent has no "taskNo" extra, so the activity crashes during
        // creation. An empty value passes, but both requests below then return without doing
        // anything.
        taskNo = intent.getStringExtra("taskNo")!!

        // The two requests run at the same time, and their callbacks can arrive in either order.
        getTaskDetail()

        getTaskNodeRecords()

        // mRefreshListener is declared further down, but property initializers run during
        // construction, before onCreate, so it is already set here.
        refreshLayout.setOnRefreshListener(mRefreshListener)
    }


    /**
     * On error, the failure is reported and the refresh spinner is stopped. On completion, the
     * shared loadingDialog is dismissed; the other concurrent requests also show and dismiss that
     * same dialog. On success, the spinner is stopped inside showTaskInfo, but only when code ==
     * 1.
     */
    private fun getTaskDetail() {
        if (taskNo.isEmpty()) {
            return
        }
        loadingDialog.show()
        addDisposables(
            RetrofitManager.apiOrderHelper.getTaskInfo(DataServer.mUserEnterpriseId, taskNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    showTaskInfo(model)
                }, { requestFailed(it); refreshLayout.finishRefresh() }, { loadingDialog.dismiss() })
        )
    }

    private fun getTaskNodeRecords() {
        if (taskNo.isEmpty()) {
            return
        }
        loadingDialog.show()
        addDisposables(
            RetrofitManager.apiOrderHelper
                .getTaskRecords(DataServer.mUserEnterpriseId, taskNo).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    showTaskTimeNode(model)
                }, { requestFailed(it); refreshLayout.finishRefresh() }, { loadingDialog.dismiss() })
        )
    }

    /**
     * Only a response with code 1 replaces the list; any other code shows the message and keeps
     * the old nodes.
     */
    private fun showTaskTimeNode(model: TaskTimeNodeModel) {
        if (model.code == 1) {
            list.clear()
            // 只保留状态 3~7 的节点
            val newList = arrayListOf<TaskTimeNode>()
            // The filter keeps the server's order. For example, states [2, 3, 5, 8, 7] become [3,
            // 5, 7].
            model.list.forEach {
                if (it.currentState == 3 || it.currentState == 4 || it.currentState == 5 || it.currentState == 6 || it.currentState == 7) {
                    newList.add(it)
                }
            }
            list.addAll(newList)

            // The adapter is assigned again on every success, and the explicit notify then
            // refreshes the rows from the refilled list.
            recyclerView.adapter = adapter
            adapter.notifyDataSetChanged()

        } else {
            toast(model.message)
        }

        // This runs for both the success and the non-1 branches, so a pull-to-refresh always ends
        // here when this request succeeds at the transport level.
        refreshLayout.finishRefresh()
    }


    /**
     * The order-detail request starts before the views are filled. The branches below only make
     * sections visible and never hide them; resetView hides them before each reload, so a changed
     * state does not leave stale sections showing.
     */
    private fun showTaskInfo(model: TaskInfoModel) {
        if (model.code == 1) {
            getOrderDetail(model.data.orderNo)
            refreshLayout.finishRefresh()

            showInfo(model)

            // 0:生产中；1:待装料；2:装料中；3:运输中；4:已送达；5:已签收；
            // 6:已拒收；7:已终止；8:卸料中；9:返程中；10:按工地端状态显示
            when (model.data.state) {
                // For example, state 3 sets "运输中" and shows both the time section and
                // layTaskOrder.
                0 -> {
                    tvOrderStatus.text = "生产中"
                    layTaskOrder.visibility = View.VISIBLE
                }
                1 -> {
                    tvOrderStatus.text = "待装料"
                    layTaskOrder.visibility = View.VISIBLE
                }
                2 -> {
                    tvOrderStatus.text = "装料中"
                    layTaskOrder.visibility = View.VISIBLE
                }
                3 -> {
                    tvOrderStatus.text = "运输中"
                    layoutTime.visibility = View.VISIBLE
                    layTaskOrder.visibility = View.VISIBLE
                }
                4 -> {
                    tvOrderStatus.text = "已送达"
                    layoutTime.visibility = View.VISIBLE
                    // State 4 is the only state that shows the bottom bar and attaches the receive
                    // and reject button listeners.
                    layBottom.visibility = View.VISIBLE
                    btnReceive.setOnClickListener(this)
                    btnReject.setOnClickListener(this)
                    layTaskOrder.visibility = View.VISIBLE
                }
                5 -> {
                    tvOrderStatus.text = "已签收"
                    layoutTime.visibility = View.VISIBLE
                    tvLook.visibility = View.VISIBLE
                    layTaskOrder.visibility = View.VISIBLE
                }
                6 -> {
                    tvOrderStatus.text = "已拒收"
                    layoutTime.visibility = View.VISIBLE
                    layoutReject.visibility = View.VISIBLE
                    layTaskOrder.visibility = View.VISIBLE
                }
                7 -> {
                    layoutTime.visibility = View.VISIBLE
                    tvOrderStatus.text = "已终止"
                    layoutStop.visibility = View.VISIBLE
                    layTaskOrder.visibility = View.VISIBLE
                }
                8 -> {
                    tvOrderStatus.text = "卸料中"
                    layTaskOrder.visibility = View.VISIBLE
                }
                9 -> {
                    tvOrderStatus.text = "返程中"
                    layTaskOrder.visibility = View.VISIBLE
                }
                // State 10 takes its label and sections from siteFinishState. Any siteFinishState
                // not listed, like any state not listed above, leaves the label and the sections
                // unchanged.
                10 -> {
                    when (model.data.siteFinishState) {
                        // 工地端状态：5:已签收；6:已拒收；7:已终止；10:已完成
                        5 -> {
                            tvOrderStatus.text = "已签收"
                            layoutTime.visibility = View.VISIBLE
                            tvLook.visibility = View.VISIBLE
                            layTaskOrder.visibility = View.VISIBLE
                        }
                        6 -> {
                            tvOrderStatus.text = "已拒收"
                            layoutTime.visibility = View.VISIBLE
                            layoutReject.visibility = View.VISIBLE
                            layTaskOrder.visibility = View.VISIBLE
                        }
                        7 -> {
                            tvOrderStatus.text = "已终止"
                            layoutTime.visibility = View.VISIBLE
                            layoutStop.visibility = View.VISIBLE
                            layTaskOrder.visibility = View.VISIBLE
                        }
                        10 -> {
                            tvOrderStatus.text = "已完成"
                            layoutTime.visibility = View.VISIBLE
                            layTaskOrder.visibility = View.VISIBLE
                        }
                    }
                }
            }
        } else {
            toast(model.message)
        }
    }

    /**
     * taskNo is overwritten with the server's value, and the later requests and refreshes use that
     * value.
     */
    private fun showInfo(model: TaskInfoModel) {
        vehicleId = model.data.vehicleId
        taskNo = model.data.taskNo
        taskId = model.data.id.toString()
        orderNo = model.data.orderNo
        // A null driverPhone becomes an empty string, which hides the phone icon below.
        phone = model.data.driverPhone ?: ""
        plateNo = model.data.plateNo

        imageList.clear()
        imageList.addAll(model.data.imageList)

        tvTaskNo1.text = model.data.taskNo
        tvOrderNo2.text = model.data.orderNo
        tvEnterpriseName2.text = model.data.enterpriseName
        tvGrade2.text = "C${model.data.grade}"
        tvImperviousLevel2.text = model.data.imperviousLevel
        tvConstructLocation2.text = model.data.construcLocation
        tvConstrucType2.text = model.data.construcType
        tvPlantNo1.text = model.data.plateNo
        tvDriverName1.text = model.data.driverName
        // A positive vehicleCubeWeigh takes priority. For example, "8.5" shows "8.5m³", while ""
        // or "0" falls back to taskCubeCount. Text that does not parse throws
        // NumberFormatException; it is caught here and tvCount1 keeps its earlier text.
        try {
            if (model.data.vehicleCubeWeigh.length > 0 && model.data.vehicleCubeWeigh.toDouble() > 0) {
                tvCount1.text = "${model.data.vehicleCubeWeigh}m³"
            } else {
                tvCount1.text = "${model.data.taskCubeCount}m³"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Both labels get the same text, and only the section made visible for the current state
        // shows it. showSubTaskInfo may replace it later.
        tvRejectReason1.text = model.data.reasonStr
        tvStopReason1.text = model.data.reasonStr

        // Only the icon is hidden here; tvPlantNo1 still gets a click listener below either way.
        if (plateNo.isEmpty()) {
            imgLocation1.visibility = View.GONE
        } else {
            imgLocation1.visibility = View.VISIBLE
        }

        if (phone.isEmpty()) {
            imgPhone1.visibility = View.GONE
        } else {
            imgPhone1.visibility = View.VISIBLE
        }

        // setOnClickListener replaces any earlier listener, so reattaching on every refresh does
        // not stack handlers.
        imgLocation1.setOnClickListener(this)
        tvPlantNo1.setOnClickListener(this)
        imgPhone1.setOnClickListener(this)
        tvDriverName1.setOnClickListener(this)
        tvLook.setOnClickListener(this)
        tvLook1.setOnClickListener(this)

        // The counts come from imageList after it was refilled above, so they match what the
        // preview will open.
        tvLook1.text = "查看图片(${imageList.size}张)"
        tvLook.text = "查看运输单据(${imageList.size}张)"

        // The state is sent as text, for example state 6 goes as "6". This request uses the taskNo
        // just copied from the response.
        getSubInfoDetail(model.data.orderNo, model.data.state.toString())

    }

    /**
     * If any of the three values is empty, no request is made and the reasons from showInfo stay.
     * The error path here does not stop the refresh spinner.
     */
    private fun getSubInfoDetail(orderNo: String, state: String) {
        if (taskNo.isEmpty()) {
            return
        }
        if (orderNo.isEmpty()) {
            return
        }
        if (state.isEmpty()) {
            return
        }
        loadingDialog.show()
        addDisposables(
            RetrofitManager.apiOrderHelper
                .getTaskSubInfo(DataServer.mUserEnterpriseId, taskNo, orderNo, state)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    showSubTaskInfo(model)
                }, { requestFailed(it) }, { loadingDialog.dismiss() })
        )
    }

    /**
     * A response with a code other than 1 is ignored without a toast.
     */
    private fun showSubTaskInfo(model: TaskSubInfoModel) {
        if (model.code == 1) {
            val reason = model.data.reason
            // Both reason fields are overwritten only when reason is non-empty. Otherwise the
            // reasonStr set in showInfo stays.
            if (reason.length > 0) {
                tvRejectReason1.text = reason
                tvStopReason1.text = reason
            }
        }
    }


    /**
     * 获取订单详情
     */
    private fun getOrderDetail(orderNo: String) {
        // An empty orderNo skips the request, so the order fields keep whatever they showed
        // before.
        if (orderNo.isEmpty()) {
            return
        }
        loadingDialog.show()
        addDisposables(
            RetrofitManager.apiOrderHelper.getOrderInfo(DataServer.mUserEnterpriseId, orderNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    showDetail(model)
                }, { requestFailed(it) }, { loadingDialog.dismiss() })
        )
    }

    /**
     * The dialog is dismissed as soon as a response arrives, before the completion callback also
     * dismisses it. A code other than 1 leaves every order field as it was, with no message.
     */
    private fun showDetail(model: OrderInfoModel) {
        loadingDialog.dismiss()
        if (model.code == 1) {
            tvCreateTime1.text = model.data.createTime// 创建时间
            tvEnterpriseName1.text = model.data.enterpriseName
            tvOrderNo1.text = model.data.orderNo
            tvBuildUnit1.text = model.data.buildUnit
            tvSiteName1.text = model.data.siteName
            tvAddress1.text = model.data.address
            tvConstrucLocation1.text = model.data.construcLocation
            tvGrade1.text = "C" + model.data.grade
            tvOrderCubeCount1.text = model.data.orderCubeCount
            tvSlump1.text = model.data.slump

            tvConstrucType1.text = model.data.construcType

            tvContact1.text = model.data.contact
            tvContactPhone1.text = model.data.contactPhone ?: ""
            tvRemark1.text = model.data.remark
            tvConstrucTime1.text = model.data.construcTime// 浇筑日期

            val specialConcrete = model.data.specialConcrete// 特种混凝土
            val fibre = model.data.fibre
            val expansive = model.data.expansive// 微膨胀
            val imperviousLevel = model.data.imperviousLevel// 抗渗等级
            val refuseLap = model.data.refuseLap
            val earlyStrength = model.data.earlyStrength// 早强
            val otherType = model.data.otherType
            val togeInfor = model.data.togeInfor// 1：需要；其他：不需要
            val startInterval = model.data.startInterval// 起始和时间间隔

            // Each optional row follows the same rule: it is shown only when the text is non-empty
            // and is not "无". For example, "" or "无" hides the row and its divider, and any other
            // text is shown.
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

            // togeInfor is numeric: only 1 shows "需要", and every other value, 0 included, shows
            // "不需要".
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

        }
    }

    override fun onClick(v: View?) {
        // Rapid repeated clicks are dropped whenever ViewUtil.isFastClick() reports true.
        if (ViewUtil.isFastClick()) return

        when (v?.id) {
            // The plate number stored by showInfo is passed to MapActivity.
            // overridePendingTransition(0, 0) turns off the activity transition animation.
            R.id.imgLocation1, R.id.tvPlantNo1 -> {
                val intent = Intent(this, MapActivity::class.java)
                intent.putExtra("type", "3")
                intent.putExtra("plateNo", plateNo)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
            R.id.imgPhone1, R.id.tvDriverName1 -> {
                callPhone(phone)
            }
            // Both buttons open CaptureActivity the same way, with no extras.
            R.id.btnReceive -> {
                forward(CaptureActivity::class.java)
            }
            R.id.btnReject -> {
                forward(CaptureActivity::class.java)
            }
            R.id.tvLook, R.id.tvLook1 -> {
                // This local list shadows the field. Each stored path becomes a LocalMedia, and
                // the preview opens at index 0; with no images, an empty list is passed.
                val imageList = ArrayList<LocalMedia>()
                this.imageList.forEach {
                    imageList.add(LocalMedia().apply { path = it; duration = 0; chooseModel = 0; mimeType = "MIME_TYPE_JPEG" })
                }
                ImageUtils.lookPic(this, 0, imageList)
            }

        }
    }


    /**
     * 刷新监听
     */
    private val mRefreshListener = OnRefreshListener {
        // The reset has to come first, so the responses can make visible again only the sections
        // that fit the new state.
        resetView()
        getTaskDetail()
        getTaskNodeRecords()
    }

    private fun resetView() {
        // tvOrderStatus and layTaskOrder are not reset here; they keep their values until a
        // matching state sets them again.
        layoutTaskInfo.visibility = View.VISIBLE
        layoutTime.visibility = View.GONE
        layoutReject.visibility = View.GONE
        layoutStop.visibility = View.GONE
        layBottom.visibility = View.GONE
        tvLook.visibility = View.GONE
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivery on the main thread is needed because the handler changes views and starts requests
     * that observe on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTaskUpdateState(event: UpdateTaskStateEvent) {
        resetView()
        getTaskDetail()
        getTaskNodeRecords()
    }


}
