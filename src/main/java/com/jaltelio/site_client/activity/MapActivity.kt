/*
 * Shows vehicles as markers on an AMap map and refreshes them every 10 seconds. initView centers
 * the camera on the user and requests the vehicle list. Each successful response goes to
 * showVehicles, which updates or creates markers through addVeh and restarts the poll in
 * loopContent. addVeh also redraws pulsing alarm rings, whose circles and animators are kept in
 * maps keyed by device number. Tapping a marker loads that vehicle's details into a VehInfoView
 * sheet, and the sheet's hidden state sets curDeviceNo, which picks the highlighted icon and makes
 * each refresh follow that vehicle.
 */
package com.jaltelio.site_client.activity

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.jaltelio.common_library.utils.AnimatorUtils
import com.jaltelio.common_library.utils.ScreenUtils
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.site_client.R
import com.jaltelio.site_client.dialog.VehInfoView
import com.jaltelio.site_client.model.response.ContentModel
import com.jaltelio.site_client.model.response.Veh
import com.jaltelio.site_client.model.response.VehInfoModel
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import com.jaltelio.site_client.utils.MapUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_map.*

import java.util.concurrent.TimeUnit

/**
 * 功能描述:地图
 */
class MapActivity : BaseActivity() {

    /**
     * Assigned in onCreate from the map view before initView runs; every other method reads it.
     */
    private lateinit var mAMap: AMap
    private var bounds: LatLngBounds.Builder? = null
    /**
     * Holds the one poll request in flight; it is disposed before each new poll, in loopContent
     * and in onDestroy.
     */
    var vehRequest: Disposable? = null
    private var vehLoopRequest: Disposable? = null
    private var isLoopingStatus = false
    private val screenHeight = ScreenUtils.getScreenHeight()
    private val screenWidth = ScreenUtils.getScreenWidth()
    /**
     * Keyed by deviceNo, so a repeated device number in a response updates the same marker, and
     * the last entry wins.
     */
    private val vehMarkerMap = HashMap<String, Marker>()
    private val animatorMap = HashMap<String, ValueAnimator>()
    /**
     * Rings for each device; the list is emptied and replaced on every addAlarmWaves call.
     */
    private val circleMap = HashMap<String, ArrayList<Circle>>()
    /**
     * An empty value means no vehicle is selected.
     */
    private var curDeviceNo = ""
    private var isFirstRequest = true
    /**
     * The base radius is 15 pixels converted through scalePerPixel, so with a scalePerPixel of 2.0
     * it becomes 30.0.
     */
    private var mCenterRadius: Double = 15.0 //地图比例尺固定下的基准半径
    private var mInterval: Double = 15.0
    private var type = ""
    var plateNo: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        // The map view must receive the saved state before mapView.map is read on the next line.
        mapView.onCreate(savedInstanceState)
        mAMap = mapView.map
        initView()
    }

    private fun initView() {
        // 设置指北针
        val mUiSettings = mAMap.uiSettings
        mUiSettings.isCompassEnabled = true
        //设置是否支持旋转地图手势
        mAMap.uiSettings.isRotateGesturesEnabled = false
        // 设置缩放按钮
        mAMap.uiSettings.isZoomControlsEnabled = false
        val lat = DataServer.mUserLat.toDouble()
        val lon = DataServer.mUserLon.toDouble()
        val position = CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), 12f)
        mAMap.animateCamera(position)
        mAMap.setOnMarkerClickListener(mMarkerClickListener)
        imgBack.setOnClickListener { onBackPressed() }
        // The "type" extra is required, and the !! throws if it is missing.
        type = intent.getStringExtra("type")!!
        plateNo = intent.getStringExtra("plateNo")
        // For type "3" with a plateNo, a second request follows. Both responses start the loop,
        // and the loop always polls with the plateNo field.
        getVehicles("")
        when (type) {
            "3" -> {
                tvTitle.text = "车"
                if (!plateNo.isNullOrEmpty()) getVehicles(plateNo)
            }
        }

    }

    /***
     *
     * 车辆数据
     */
    private fun getVehicles(plateNo: String?) {
        // Errors are only printed, so if the first load fails, loopContent is never reached and no
        // polling starts.
        addDisposables(RetrofitManager.apiOrderHelper
            .getVehicles(plateNo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showVehicles(it) }, { it.printStackTrace() }))
    }

    /***
     * 车辆数据
     */
    fun showVehicles(data: ContentModel) {
        bounds = LatLngBounds.builder()
        // Vehicles with a null or empty latitude are skipped. Markers are only added or updated
        // here, never removed, and the loop restarts even when the list is null.
        data.data.list?.filter { !it.point.lat.isNullOrEmpty() }
            ?.forEach {
                bounds?.include(it.getLatLng())
                addVeh(it)
            }
        loopContent()
    }

    private fun loopContent() {
        // Both are disposed so that a pending request or tick from the previous cycle cannot
        // deliver after the restart.
        vehRequest?.dispose()
        vehLoopRequest?.dispose()
        isLoopingStatus = true
        // Each successful response runs loopContent again, which disposes the old timer and starts
        // a new one. Polls therefore never overlap, and the next one comes 10 seconds after the
        // last result. Ticks run on the main thread, as onDestroy does.
        vehLoopRequest = Observable.interval(10, 10, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .subscribe(
                {
                    vehRequest?.dispose()
                    // When the plateNo extra was absent, the field is null and is passed as such
                    // on every poll.
                    vehRequest = RetrofitManager.apiOrderHelper
                        .getVehicles(plateNo)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            showVehicles(it)
                        }, { it.printStackTrace() })
                },
                {
                    it.printStackTrace()
                }
            )
    }

    /***
     * 车辆信息
     */
    private fun getVehInfo(deviceNo: String) {
        addDisposables(
            RetrofitManager.apiOrderHelper
                .getVehicleInfo(deviceNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        showInfo(deviceNo, it)
                    },
                    { it.printStackTrace() }
                )
        )
    }


    /***
     * 车辆信息
     */
    private fun showInfo(deviceNo: String, data: VehInfoModel) {
        val sheet = VehInfoView(data, 5)
        sheet.setOnHiddenChangedListener(object : VehInfoView.OnHiddenChangedListener {
            override fun onHiddenChanged(hidden: Boolean) {
                // The cast needs a marker for deviceNo to exist; a null marker makes it throw.
                val marker = vehMarkerMap[deviceNo]
                val veh = marker?.`object` as Veh
                if (hidden) {
                    // Clearing the selection restores the map center to the screen middle and lets
                    // the icon below be built unselected.
                    curDeviceNo = ""
                    mAMap.setPointToCenter(screenWidth / 2, screenHeight / 2)
                } else {
                    curDeviceNo = deviceNo
                    // Moving the center point to a quarter of the screen height places the vehicle
                    // in the upper part of the map during the camera move below.
                    mAMap.setPointToCenter(screenWidth / 2, screenHeight / 4)
                }
                // The icon is rebuilt after curDeviceNo changes, so getVehView sees the new
                // selection.
                marker.setIcon(MapUtils.getVehView(this@MapActivity, veh, curDeviceNo))
                mAMap.animateCamera(CameraUpdateFactory.newLatLng(marker.position))
            }

        })
        sheet.show(supportFragmentManager, "veh")
    }


    /***
     * 车辆
     */
    private fun addVeh(veh: Veh) {
        // The icon is built with the current curDeviceNo, so the selected vehicle keeps its own
        // look on every refresh.
        val v = MapUtils.getVehView(this, veh, curDeviceNo)
        if (vehMarkerMap.keys.contains(veh.deviceNo)) {
            // An existing marker is updated in place, and its attached Veh is replaced so that a
            // click reads the latest data.
            vehMarkerMap[veh.deviceNo]?.setIcon(v)
            vehMarkerMap[veh.deviceNo]?.position = veh.getLatLng()
            vehMarkerMap[veh.deviceNo]?.`object` = veh
        } else {
            val option = MarkerOptions()
                .icon(v)
                .position(veh.getLatLng())
                .infoWindowEnable(false)
                .anchor(0.5f, 0.7f)
                .snippet("veh")
            val marker = mAMap.addMarker(option)
            marker.`object` = veh
            vehMarkerMap[veh.deviceNo] = marker
        }
        //聚焦当前车辆
        if (curDeviceNo == veh.deviceNo) {
            mAMap.animateCamera(CameraUpdateFactory.newLatLng(veh.getLatLng()))
        }
        addAlarmWaves(veh)
    }

    private fun addAlarmWaves(veh: Veh) {
        mCenterRadius = 15.0 * mAMap.scalePerPixel
        mInterval = 15.0 * mAMap.scalePerPixel
        val center = veh.getLatLng()
        val circleList = circleMap[veh.deviceNo]
        val mAnimator = animatorMap[veh.deviceNo]
        // The old animator and rings are removed before the early return, so a vehicle whose alarm
        // cleared or that went offline loses its rings.
        mAnimator?.cancel()
        if (circleList != null && circleList.isNotEmpty()) {
            for (i in 0 until circleList.size) {
                circleList[i]?.remove()
            }
            circleList.clear()
        }
        // Rings are drawn only when alarmStatus and onLineFlag are both nonzero.
        if (veh.alarmStatus == 0 || veh.onLineFlag == 0) return
        val list = ArrayList<Circle>()
        // 增加圆
        for (i in 0..4) {
            // For i from 0 to 4, this gives five radii of base + interval * i; with base =
            // interval = 15s, they are 15s, 30s, 45s, 60s and 75s.
            val radius = mCenterRadius + (mInterval * i)
            list.add(MapUtils.addCircle(center, radius, mAMap))
        }
        circleMap[veh.deviceNo] = list

        // The Int value runs from 0 to 50. It is added to each radius without scaling, while
        // stroke alpha falls from 55 to 5 and fill alpha falls from 75 to 25. At 50, ring i has
        // radius 50 + 15s(1 + i).
        val valueAnimator = AnimatorUtils.getValueAnimator(0, 50) { animation ->
            // 获取减去的值
            val value = animation.animatedValue as Int
            for (i in 0 until list.size) {
                // 按当前比例尺更新基准半径
                mCenterRadius = 15.0 * mAMap.scalePerPixel
                mInterval = 15.0 * mAMap.scalePerPixel
                val circle = list[i]
                // 通过给circle设置不同的mRadius来实现逐渐增大的效果
                circle?.radius = value + mCenterRadius + (mInterval * i)
                // 线颜色
                circle?.strokeColor = Color.argb(55 - value, 255, 0, 84)
                // 填充颜色
                circle?.fillColor = Color.argb(75 - value, 247, 209, 222)
            }
        }
        // The animator is stored so that the next call for the same device can cancel it.
        animatorMap[veh.deviceNo] = valueAnimator
    }

    /***
     * marker点击事件回调
     */
    private val mMarkerClickListener = AMap.OnMarkerClickListener { marker ->
        if (!ViewUtil.isFastClick())
            // Fast repeated clicks are ignored, but the click is still consumed.
            when (marker.snippet) {
                "veh" -> {
                    val veh = marker.`object` as Veh
                    getVehInfo(veh.deviceNo)
                }
                else -> {
                }
            }
        // Returning true marks the click as handled, so AMap's default marker-click behavior is
        // skipped.
        true
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The map view needs each lifecycle call forwarded to it.
        mapView.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }


    override fun onDestroy() {
        // The poll and request are disposed before the map view is destroyed, so no later tick or
        // response reaches showVehicles on a destroyed map.
        isLoopingStatus = false
        vehRequest?.dispose()
        vehLoopRequest?.dispose()
        mapView.onDestroy()
        super.onDestroy()
    }
}
