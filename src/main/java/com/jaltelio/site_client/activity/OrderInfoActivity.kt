/*
 * Shows one order's details. It reads an order number from the launching intent, fetches the order
 * with Retrofit and RxJava, and fills the layout's views from the response. Pull-to-refresh on a
 * SmartRefreshLayout repeats the same fetch through the orderNo field, which the first load and
 * each successful response keep current. The response handler stops the refresh spinner and shows
 * or hides each optional concrete property row, so repeated loads leave the screen matching the
 * newest data.
 */
package com.jaltelio.site_client.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.response.OrderInfoModel
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_order_detail_inner.*

import kotlin.properties.Delegates

/**
 * The screen's only click target is the back arrow, which is handled by onClick; the screen has no
 * other input beyond pull-to-refresh.
 */
@Suppress("IMPLICIT_CAST_TO_ANY")
class OrderInfoActivity : BaseActivity(), View.OnClickListener {

    //orderNO
    private var orderNo: String = ""
    //状态
    private var status by Delegates.notNull<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail_inner)
        initView()
    }

    private fun initView() {
        // Falls back to -1 when the launching intent carries no "status" extra.
        status = intent.getIntExtra("status", -1)

        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = "订单信息"
        // Kept in the field, so a pull-to-refresh reloads the same order even before the first
        // successful load.
        orderNo = intent.getStringExtra("orderNo")!!
        getOrderDetail(orderNo)
        val imgBack = findViewById<ImageView>(R.id.imgBack)
        imgBack.setOnClickListener(this)
        val refreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Registers the listener object declared below, which calls getOrderDetail again on each
        // pull.
        refreshLayout.setOnRefreshListener(mRefreshListener)
    }

    private val mRefreshListener = object : OnRefreshListener {
        override fun onRefresh(layout: RefreshLayout) {
            // Reads the field, which initView fills from the intent extra and showDetail from the
            // server.
            getOrderDetail(orderNo)
        }
    }

    private fun getOrderDetail(orderNo: String) {
        // A blank order number skips the request entirely, so no loading dialog appears and no
        // network call is made.
        if (orderNo.isEmpty()) return
        loadingDialog.show()
        // Runs the request on the IO scheduler and delivers results on the main thread, because
        // the callbacks write to views.
        val disposable = RetrofitManager.apiOrderHelper.getOrderInfo(DataServer.mUserEnterpriseId, orderNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { t: OrderInfoModel ->
                        showDetail(t)
                    },
                    {
                        requestFailed(it)
                        // Here refreshLayout is the view property from the synthetic layout
                        // import, not the local val inside initView.
                        refreshLayout.finishRefresh()
                    },
                    {
                        loadingDialog.dismiss()
                        refreshLayout.finishRefresh()
                    }
                )
        // Passes the subscription to BaseActivity's addDisposables instead of keeping it in a
        // field.
        addDisposables(disposable)
    }

    private fun showDetail(orderInfoModel: OrderInfoModel) {
        // The spinner is stopped before the code check, so a rejected response still ends the
        // pull-to-refresh gesture.
        refreshLayout.finishRefresh()
        // Only code 1 counts as success; any other code shows the server message and leaves the
        // previously shown values on screen.
        if (orderInfoModel.code != 1) {
            toast(orderInfoModel.message)
            return
        }

        // The when has no else branch, so a state outside 0 to 5 leaves the status text from the
        // last load unchanged.
        when (orderInfoModel.data.state) {
            0 -> tvOrderStatus.text = "待审核"

            1 -> tvOrderStatus.text = "计划安排中"

            2 -> tvOrderStatus.text = "实验室配比中"

            3 -> tvOrderStatus.text = "调度中"

            4 -> tvOrderStatus.text = "已完成"

            5 -> tvOrderStatus.text = "已关闭"

        }
        // Stores the server's order number so later refreshes request the order as the server
        // names it.
        orderNo = orderInfoModel.data.orderNo

        tvCreateTime.text = orderInfoModel.data.createTime
        // The scheduling section reuses createTime and orderCubeCount, so both sections always
        // show the same values.
        tvSchedulingCreateTime.text = orderInfoModel.data.createTime
        tvEnterpriseName.text = orderInfoModel.data.enterpriseName
        tvOrderNo.text = orderInfoModel.data.orderNo
        tvBuildUnit.text = orderInfoModel.data.buildUnit
        tvSiteName.text = orderInfoModel.data.siteName
        tvAddress.text = orderInfoModel.data.address
        tvConstrucLocation.text = orderInfoModel.data.construcLocation
        tvConstrucTime.text = orderInfoModel.data.construcTime
        // Adds a "C" prefix to the grade, so a grade of "30" is shown as "C30".
        tvGrade.text = "C" + orderInfoModel.data.grade
        tvOrderCubeCount.text = orderInfoModel.data.orderCubeCount
        tvSchedulingAllCount.text = orderInfoModel.data.orderCubeCount
        tvSchedulingCompletedCount.text = orderInfoModel.data.orderDoneCubeCount
        tvSlump.text = orderInfoModel.data.slump
        tvConstrucType.text = orderInfoModel.data.construcType
        tvContact.text = orderInfoModel.data.contact
        tvContactPhone.text = orderInfoModel.data.contactPhone
        tvRemark.text = orderInfoModel.data.remark


        val specialConcrete = orderInfoModel.data.specialConcrete
        val fibre = orderInfoModel.data.fibre
        val expansive = orderInfoModel.data.expansive

        val imperviousLevel = orderInfoModel.data.imperviousLevel
        val refuseLap = orderInfoModel.data.refuseLap
        val earlyStrength = orderInfoModel.data.earlyStrength

        val otherType = orderInfoModel.data.otherType
        val togeInfor = orderInfoModel.data.togeInfor
        val startInterval = orderInfoModel.data.startInterval

        // Each optional field below follows the same rule: an empty value or the literal "无" hides
        // the row and its divider, and any other value sets the text and makes both visible again.
        // Visibility is set in both branches because a refresh can turn a hidden row back on.
        if (specialConcrete.isEmpty() || "无" == specialConcrete) {
            laySpecialConcrete.visibility = View.GONE
            dividerSpecialConcrete.visibility = View.GONE
        } else {
            tvSpecialConcrete.text = specialConcrete
            laySpecialConcrete.visibility = View.VISIBLE
            dividerSpecialConcrete.visibility = View.VISIBLE
        }
        if (fibre.isEmpty() || "无" == fibre) {
            layFibre.visibility = View.GONE
            dividerFibre.visibility = View.GONE
        } else {
            tvFibre.text = fibre
            layFibre.visibility = View.VISIBLE
            dividerFibre.visibility = View.VISIBLE
        }
        if (expansive.isEmpty() || "无" == expansive) {
            layExpansive.visibility = View.GONE
            dividerExpansive.visibility = View.GONE
        } else {
            tvExpansive.text = expansive
            layExpansive.visibility = View.VISIBLE
            dividerExpansive.visibility = View.VISIBLE
        }
        if (imperviousLevel.isEmpty() || "无" == imperviousLevel) {
            layImperviousLevel.visibility = View.GONE
            dividerImperviousLevel.visibility = View.GONE
        } else {
            tvImperviousLevel.text = imperviousLevel
            layImperviousLevel.visibility = View.VISIBLE
            dividerImperviousLevel.visibility = View.VISIBLE
        }
        if (refuseLap.isEmpty() || "无" == refuseLap) {
            layRefuseLap.visibility = View.GONE
            dividerRefuseLap.visibility = View.GONE
        } else {
            tvRefuseLap.text = refuseLap
            layRefuseLap.visibility = View.VISIBLE
            dividerRefuseLap.visibility = View.VISIBLE
        }
        if (earlyStrength.isEmpty() || "无" == earlyStrength) {
            layEarlyStrength.visibility = View.GONE
            dividerEarlyStrength.visibility = View.GONE
        } else {
            tvEarlyStrength.text = earlyStrength
            layEarlyStrength.visibility = View.VISIBLE
            dividerEarlyStrength.visibility = View.VISIBLE
        }
        if (otherType.isEmpty() || "无" == otherType) {
            layOtherType.visibility = View.GONE
            dividerOtherType.visibility = View.GONE
        } else {
            tvOtherType.text = otherType
            layOtherType.visibility = View.VISIBLE
            dividerOtherType.visibility = View.VISIBLE
        }
        // Only the value 1 selects "需要". Every other number, including 0 and negative values,
        // selects "不需要", and the row is never hidden.
        if (togeInfor == 1) {
            tvTogeInfor.text = "需要"
        } else {
            tvTogeInfor.text = "不需要"
        }
        if (startInterval.isEmpty() || "无" == startInterval) {
            layStartInterval.visibility = View.GONE
            dividerStartInterval.visibility = View.GONE
        } else {
            tvStartInterval.text = startInterval
            layStartInterval.visibility = View.VISIBLE
            dividerStartInterval.visibility = View.VISIBLE
        }

    }

    override fun onClick(v: View?) {
        // A click that ViewUtil.isFastClick reports as too soon after the last one is dropped,
        // which stops the back action from running twice.
        if (!ViewUtil.isFastClick()) {
            when (v?.id) {
                R.id.imgBack -> {
                    onBackPressed()
                }
            }
        }
    }

}
