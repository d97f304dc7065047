/*
 * A bottom dialog shows one vehicle's details from a VehInfoModel and keeps them current by
 * polling the vehicle-info API while its view exists. Every model, the first one and each polled
 * response, goes through showVehInfo. That method fills the views and starts an AMap reverse
 * geocode, and the geocode listener writes the address when it arrives. onViewCreated and
 * onDestroyView report the view's shown and hidden state to an optional listener. onDestroyView
 * also disposes both subscriptions and detaches the geocode listener.
 */
package com.jaltelio.site_client.dialog

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.jaltelio.common_library.base.BaseBottomDialogFragment
import com.jaltelio.common_library.utils.ScreenUtils
import com.jaltelio.common_library.utils.TimeUtils
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.TaskDetailActivity
import com.jaltelio.site_client.model.response.VehInfoModel
import com.jaltelio.site_client.network.RetrofitManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.view_veh_info.*
import java.util.concurrent.TimeUnit

/**
 * vehInfoModel is shown right away, and its deviceNo is used for every poll. bottomMargin goes to
 * the base dialog together with a 5 dp value.
 */
class VehInfoView(
    private var vehInfoModel: VehInfoModel,
    private var bottomMargin: Int
) : BaseBottomDialogFragment(ScreenUtils.dpToPx(5), bottomMargin), View.OnClickListener {
    /**
     * Lazy, so context is first read in onViewCreated, once the fragment is attached and context
     * is no longer null.
     */
    private val geocodeSearch: GeocodeSearch by lazy { GeocodeSearch(context) }
    /**
     * Holds the request in flight, which is replaced on each tick. loopRequest holds the interval
     * itself.
     */
    private var vehInfoRequest: Disposable? = null
    private var loopRequest: Disposable? = null
    /**
     * phone and taskNo stay empty until a model with code 1 is shown. While they are empty, the
     * dial and task-detail clicks do nothing.
     */
    private var phone: String = ""
    private var taskNo: String = ""
    private var mHiddenChangedListener: OnHiddenChangedListener? = null
    override fun getLayoutRes(): Int {
        return R.layout.view_veh_info
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pairs with the true sent from onDestroyView, so the listener sees shown and hidden in
        // order. It only sees this if it was set before the view was created.
        mHiddenChangedListener?.onHiddenChanged(false)
        showVehInfo(vehInfoModel)
        geocodeSearch.setOnGeocodeSearchListener(listener)
        getData()
    }

    private fun showVehInfo(vehInfoModel: VehInfoModel) {
        // A response with any code other than 1 leaves the previous values on screen and keeps
        // phone and taskNo unchanged.
        if (vehInfoModel.code != 1) {
            return
        }
        phone = vehInfoModel.data.phone
        taskNo = vehInfoModel.data.taskNo
        tvVehNo.text = vehInfoModel.data.textNo
        tvAlarm.text = vehInfoModel.data.alarmStatusStr
        tvSpeed.text = vehInfoModel.data.speedText
        // For example, taskCubeCount 8 shows "8m³", and grade 30 shows "C30".
        tvCount.text = vehInfoModel.data.taskCubeCount.toString() + "m³"
        tvGrade.text = "C" + vehInfoModel.data.grade
        tvEnterpriseName.text = vehInfoModel.data.enterpriseName
        tvConstructLocation.text = vehInfoModel.data.construcLocation
        tvConstructTime.text = vehInfoModel.data.construcTime
        tvConstructStyle.text = vehInfoModel.data.construcType
        tvContract.text = vehInfoModel.data.driverName + "  " + vehInfoModel.data.phone
        if (vehInfoModel.data.drumStatus.isNullOrEmpty()) {
            tvDrum.text = "--"
        } else {
            tvDrum.text = vehInfoModel.data.drumStatus
        }
        tvUpdateTime.text = TimeUtils.getTimeStr(vehInfoModel.data.lastReceiveTime)
        tvStopRemainTime.text = vehInfoModel.data.stopTime
        if (vehInfoModel.data.remainingOil.isNullOrEmpty()) {
            tvRemainOil.text = "--"
        } else {
            tvRemainOil.text = vehInfoModel.data.remainingOil
        }
        if (TextUtils.isEmpty(vehInfoModel.data.alarmStatusStr)) {
            tvAlarm.visibility = View.GONE
        } else {
            tvAlarm.visibility = View.VISIBLE
        }
        if (vehInfoModel.data.drumStatus.isNullOrEmpty()) {
            tvDrum.visibility = View.GONE
        } else {
            tvDrum.visibility = View.VISIBLE
        }
        // Only onLineFlag 0 shows offline. Any other value shows online.
        if (vehInfoModel.data.onLineFlag == 0) {
            tvStatus.text = "离线"
        } else {
            tvStatus.text = "在线"
        }
        if (phone.isNullOrEmpty()) {
            imgPhone.visibility = View.GONE
        } else {
            imgPhone.visibility = View.VISIBLE
        }
        // Reverse geocodes the point within a radius of 300, in AMap coordinates. The result
        // arrives later in listener's onRegeocodeSearched.
        if (vehInfoModel.data.latLngPoint != null) {
            val query =
                RegeocodeQuery(
                    vehInfoModel.data.latLngPoint,
                    300f,
                    GeocodeSearch.AMAP
                )
            geocodeSearch.getFromLocationAsyn(query)
        }
        imgPhone.setOnClickListener(this)
        tvContract.setOnClickListener(this)
        tvOrderDetail.setOnClickListener(this)
    }

    // Refreshes the vehicle info every 10 seconds
    private fun getData() {
        // The first tick comes after 10 seconds, because the model passed to the constructor is
        // already shown. Polling runs until onDestroyView disposes it and always uses the device
        // number from that first model. Ticks run on the main thread, as onDestroyView does.
        loopRequest = Observable.interval(10, 10, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .subscribe({
                getVehInfo(vehInfoModel.data.deviceNo)
            }, {
                it.printStackTrace()
            })
    }

    private fun getVehInfo(deviceNo: String) {
        // The request runs on the io scheduler and results come back on the main thread, because
        // showVehInfo writes to views. A request still pending from the last tick is dropped.
        vehInfoRequest?.dispose()
        vehInfoRequest = RetrofitManager.apiOrderHelper.getVehicleInfo(deviceNo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showVehInfo(it)
            }, {
                it.printStackTrace()
            })
    }

    override fun onClick(v: View?) {
        // Clicks that ViewUtil.isFastClick reports as too quick are dropped before dispatch.
        if (ViewUtil.isFastClick()) {
            return
        }
        when (v?.id) {
            // The phone icon and the contact text both dial the same stored number.
            R.id.imgPhone, R.id.tvContract -> callPhone()
            R.id.tvOrderDetail -> onTaskDetailClick()
        }
    }

    private fun onTaskDetailClick() {
        if (taskNo.isNullOrEmpty()) {
            return
        }
        val intent = Intent(context, TaskDetailActivity::class.java)
        intent.putExtra("taskNo", taskNo)
        startActivity(intent)
    }

    private val listener: OnGeocodeSearchListener = object : OnGeocodeSearchListener {
        override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
            if (result == null) {
                return
            }
            val regeocodeAddress = result.regeocodeAddress
            // Each refresh that carries a point replaces the shown address with the newly resolved
            // one.
            tvLastAddress.text = regeocodeAddress.getFormatAddress()
        }

        override fun onGeocodeSearched(geocodeResult: GeocodeResult?, rCode: Int) {

        }
    }

    fun setOnHiddenChangedListener(hiddenChangedListener: OnHiddenChangedListener) {
        mHiddenChangedListener = hiddenChangedListener
    }

    interface OnHiddenChangedListener {
        fun onHiddenChanged(hidden: Boolean)
    }

    /**
     * Subscriptions are disposed and the geocode listener is cleared before super.onDestroyView.
     * This keeps a late poll or geocode result from writing to views that are being torn down.
     */
    override fun onDestroyView() {
        mHiddenChangedListener?.onHiddenChanged(true)
        vehInfoRequest?.dispose()
        loopRequest?.dispose()
        geocodeSearch.setOnGeocodeSearchListener(null)
        super.onDestroyView()
    }

    private fun callPhone() {
        if (TextUtils.isEmpty(phone)) return
        // ACTION_DIAL only opens the dialer with the number filled in. The user still places the
        // call.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"));
        startActivity(intent)
    }
}
