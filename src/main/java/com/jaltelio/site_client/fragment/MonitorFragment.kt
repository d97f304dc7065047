/*
 * Shows the server's vehicles as markers on a map centred on the site, and keeps them current by
 * polling. A response from getVehicles or from the polling timer goes to showVehicles. That method
 * rebuilds the camera bounds and passes each vehicle with a position to addVeh. addVeh keeps one
 * marker per deviceNo and redraws alarm circles, whose animators and circles are tracked per
 * deviceNo. Tapping a marker fetches details into a VehInfoView, whose show/hide callback sets
 * curDeviceNo, and addVeh reads that to draw and follow the selected vehicle. Lifecycle callbacks
 * dispose the poll subscriptions and forward events to mapView, and isLoopingStatus says whether
 * polling should resume.
 */
package com.jaltelio.site_client.fragment

import android.Manifest
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.amap.api.location.AMapLocation
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.jaltelio.common_library.utils.AnimatorUtils
import com.jaltelio.common_library.utils.ScreenUtils
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.SearchActivity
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

import java.util.concurrent.TimeUnit

import pub.devrel.easypermissions.EasyPermissions

/**
 * Handles its own button clicks and the EasyPermissions results for the location request.
 */
class MonitorFragment : BaseFragment(), View.OnClickListener,
    EasyPermissions.PermissionCallbacks {

    private lateinit var mapView: MapView
    private lateinit var mAMap: AMap
    private var bounds: LatLngBounds.Builder? = null

    /**
     * Holds the single in-flight poll fetch, disposed before each new one. The first fetch from
     * getVehicles goes through addDisposables instead, so the lifecycle disposals of this field do
     * not cover it.
     */
    private var vehRequest: Disposable? = null
    private var vehLoopRequest: Disposable? = null  //获取车辆数据的轮询
    /**
     * Set true once polling starts and cleared only in onDestroy. onStop and hiding dispose the
     * subscriptions but leave it true, so onResume and onHiddenChanged(false) know to restart
     * polling.
     */
    private var isLoopingStatus = false

    /**
     * Read once when the fragment is constructed. showInfo uses these sizes to move the map's
     * centre point.
     */
    private val screenHeight = ScreenUtils.getScreenHeight()
    private val screenWidth = ScreenUtils.getScreenWidth()

    /**
     * Keyed by deviceNo. Entries are removed only by performResetMap, so a vehicle that drops out
     * of later lists keeps its last marker.
     */
    private val vehMarkerMap = HashMap<String, Marker>()
    private val animatorMap = HashMap<String, ValueAnimator>()
    private val circleMap = HashMap<String, ArrayList<Circle>>()
    /**
     * An empty value means no vehicle is selected.
     */
    private var curDeviceNo = ""
    /**
     * Gates the one-time camera jump on the first location fix after a permission grant or a
     * reset.
     */
    private var isFirst = true
    /**
     * True until the first vehicle response after creation or reset. That response reframes the
     * camera, and later polls leave it alone.
     */
    private var isFirstRequest = true

    /**
     * Both values are overwritten in addAlarmWaves with 15 px converted to map distance, so these
     * starting values are replaced before any circle is drawn.
     */
    private var mCenterRadius = 15.0  //中心圆半径像素
    private var mInterval = 15.0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_monitor, container, false)
        mapView = view.findViewById(R.id.mapView)
        // The MapView needs onCreate before its map is read, and its other lifecycle events are
        // forwarded in the overrides below.
        mapView.onCreate(savedInstanceState)
        mAMap = mapView.map

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView runs here because it calls view!!, which is non-null only once onCreateView has
        // returned.
        initView()
        getVehicles("")
    }

    /**
     * Either outcome starts polling: success reaches loopContent through showVehicles, and failure
     * calls it directly. Every caller in this fragment passes "".
     */
    private fun getVehicles(param: String) {
        addDisposables(RetrofitManager.apiOrderHelper.getVehicles(param)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { contentModel ->
                    showVehicles(contentModel!!)
                },
                { t ->
                    t.printStackTrace()
                    toast(DataServer.NETWORK_ERROR)
                    // Polling starts anyway, so the vehicles load once the network is back.
                    loopContent()
                }
            ))
    }

    private fun showVehicles(contentModel: ContentModel) {
        // The builder is rebuilt on each response, so it covers only vehicles in the latest list;
        // it stays null when none has a position. Entries with a null or empty lat are left out of
        // both the bounds and the markers.
        bounds = null
        contentModel.data.list?.filter {
            it.point.lat?.isNotEmpty() == true
        }?.forEach {
            bounds = (bounds ?: LatLngBounds.builder()).include(it.getLatLng())
            addVeh(it)
        }

        // The first response calls showSiteLocation again now that bounds may be set. For example,
        // three located vehicles make the camera fit all three, while none leaves it on the site
        // at zoom 12.
        if (isFirstRequest) {
            isFirstRequest = false
            showSiteLocation()
        }

        loopContent()
    }

    private fun initView() {
        // At startup bounds is still null, so this centres the site at zoom 12 before any vehicles
        // arrive.
        showSiteLocation()

        mAMap.uiSettings.isCompassEnabled = true
        mAMap.uiSettings.isRotateGesturesEnabled = false    //禁用旋转
        mAMap.uiSettings.isZoomControlsEnabled = false      //禁用缩放控件
        view!!.findViewById<ImageView>(R.id.btnSearch).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btnReset).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btnLocation).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btnPlus).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btnMinus).setOnClickListener(this)
        mAMap.setOnMyLocationChangeListener(myLocationChangeListener)
        mAMap.setOnMarkerClickListener(mMarkerClickListener)
    }

    private fun showSiteLocation() {
        // bounds is null until a response lists a vehicle with a position. After that this branch
        // frames the last such vehicle set with 100 px padding.
        if (bounds != null) {   //展示站点和车辆
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds!!.build(), 100)
            mAMap.animateCamera(cameraUpdate)
        } else {    //只展示站点
            val latLng =
                LatLng(DataServer.mUserLat.toDouble(), DataServer.mUserLon.toDouble())
            val update = CameraUpdateFactory.newLatLngZoom(latLng, 12f)
            mAMap.animateCamera(update)
        }
    }

    /** 权限申请 */
    private fun askPermissionOfLocation() {
        // The result comes back through onRequestPermissionsResult to onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.requestPermissions(
            this,
            "实时监控需要获取您的位置权限,请允许获取您的位置信息",
            DataServer.ACCESS_FINE_LOCATION_CODE,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // On denial the user gets a toast and is then sent to this app's system settings page.
        if (requestCode == DataServer.ACCESS_FINE_LOCATION_CODE) {
            toast("定位权限获取失败,定位功能不可用！")
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", context?.packageName, null)
            intent.data = uri
            startActivity(intent)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == DataServer.ACCESS_FINE_LOCATION_CODE) {
            // Resetting isFirst makes the next successful location fix centre the camera at zoom
            // 12.
            isFirst = true
            val myLocationStyle = MyLocationStyle()
            myLocationStyle.myLocationType(5)
            mAMap.setMyLocationStyle(myLocationStyle)
            mAMap.isMyLocationEnabled = true
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without this forwarding, the EasyPermissions callbacks above never run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Errors are only printed, so a failed lookup opens no dialog.
     */
    private fun getVehInfo(deviceNo: String) {
        addDisposables(RetrofitManager.apiOrderHelper.getVehicleInfo(deviceNo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { model ->
                    showInfo(deviceNo, model)
                },
                { t ->
                    t.printStackTrace()
                }
            ))
    }

    /**
     * Showing the dialog moves the map's centre point to a quarter of the screen height; on a 1920
     * px screen that is y 480 instead of 960. The marker icon is redrawn with the new curDeviceNo,
     * and the camera moves to the marker.
     */
    private fun showInfo(deviceNo: String, model: VehInfoModel) {
        val infoView = VehInfoView(model, ScreenUtils.dpToPx(50f))
        infoView.setOnHiddenChangedListener(object : VehInfoView.OnHiddenChangedListener {
            override fun onHiddenChanged(hidden: Boolean) {
                val marker = vehMarkerMap[deviceNo]
                val veh = marker?.`object` as Veh
                if (hidden) {
                    curDeviceNo = ""
                    mAMap.setPointToCenter(screenWidth / 2, screenHeight / 2)
                } else {
                    curDeviceNo = deviceNo
                    mAMap.setPointToCenter(screenWidth / 2, screenHeight / 4)
                }
                marker!!.setIcon(MapUtils.getVehView(context, veh, curDeviceNo))
                mAMap.animateCamera(CameraUpdateFactory.newLatLng(marker.position))
            }
        })
        // Uses childFragmentManager, so the dialog is managed by this fragment.
        infoView.show(childFragmentManager, "veh")
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding stops the timer and the pending fetch. Showing again restarts polling only if it
        // had started before.
        if (hidden) {
            vehRequest?.dispose()
            vehLoopRequest?.dispose()
            Log.d("==LoopStopFrom:", "onHiddenChanged:" + hidden)
        } else {
            if (isLoopingStatus) {
                loopContent()
                Log.d("==LoopStartFrom:", "onHiddenChanged:" + hidden)
            }
        }
    }

    /** 开启轮询 */
    private fun loopContent() {
        // Every response calls this again, so disposing first leaves at most one timer and one
        // fetch alive.
        vehRequest?.dispose()
        vehLoopRequest?.dispose()
        isLoopingStatus = true
        // Each successful response calls showVehicles, which calls this method again, so the timer
        // restarts after every result. The next fetch therefore runs 10 s after the latest
        // response, not on a fixed 10 s grid. The first tick also waits 10 s. Ticks run on the main
        // thread, as onStop does.
        vehLoopRequest = Observable.interval(10, 10, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Cancels a fetch that is still pending, so a slow response cannot overlap the
                    // next one.
                    vehRequest?.dispose()
                    vehRequest = RetrofitManager.apiOrderHelper.getVehicles("")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { contentModel -> showVehicles(contentModel!!) },
                            { t -> t.printStackTrace() }
                        )
                },
                {
                    it.printStackTrace()
                }
            )
    }

    override fun onResume() {
        super.onResume()
        // Polling resumes only if it had started and DataServer.currentIndex is 1. Otherwise it
        // stays stopped after onStop until another call to loopContent.
        if (isLoopingStatus && DataServer.currentIndex == 1) {
            Log.d("==LoopStartFrom:", "onResume")
            loopContent()
        }
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onStop() {
        // Stops polling without clearing isLoopingStatus, so onResume can restart it.
        vehRequest?.dispose()
        vehLoopRequest?.dispose()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag first keeps onHiddenChanged and onResume from restarting polling after
        // destruction.
        isLoopingStatus = false
        vehRequest?.dispose()
        vehLoopRequest?.dispose()
        mapView.onDestroy()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnSearch -> {
                performSearch()
            }
            R.id.btnReset -> {
                performResetMap()
            }
            R.id.btnLocation -> {
                performLocation()
            }
            R.id.btnPlus -> {
                mAMap.animateCamera(CameraUpdateFactory.zoomIn())
            }
            R.id.btnMinus -> {
                mAMap.animateCamera(CameraUpdateFactory.zoomOut())
            }
        }
    }

    private fun performSearch() {
        forward(SearchActivity::class.java)
    }

    private fun performResetMap() {
        mAMap.isMyLocationEnabled = false
        // The map is cleared first so that addVeh creates fresh markers instead of updating ones
        // that mAMap.clear has removed.
        vehMarkerMap.clear()
        mAMap.clear()
        isFirst = true
        // bounds still holds the previous response here, so the camera frames the old vehicle set
        // until the new response reframes it.
        showSiteLocation()
        isFirstRequest = true
        getVehicles("")
    }

    private fun performLocation() {
        askPermissionOfLocation()
    }

    ///////////////方法封装//////////////////
    /** 添加或更新车辆Marker */
    private fun addVeh(veh: Veh) {
        // The icon depends on curDeviceNo, so the selected vehicle is drawn differently from the
        // others.
        val icon = MapUtils.getVehView(context, veh, curDeviceNo)
        // An existing marker is updated in place. A new marker gets the "veh" snippet, which the
        // marker click listener uses to recognise vehicle markers.
        if (vehMarkerMap.keys.contains(veh.deviceNo)) {
            vehMarkerMap[veh.deviceNo]?.setIcon(icon)
            vehMarkerMap[veh.deviceNo]?.position = veh.getLatLng()
            vehMarkerMap[veh.deviceNo]?.`object` = veh
        } else {
            val marker =
                MarkerOptions().icon(icon).position(veh.getLatLng()).infoWindowEnable(false)
                    .anchor(.5f, .7f).snippet("veh")
            val newMarker = mAMap.addMarker(marker)
            newMarker.`object` = veh
            vehMarkerMap[veh.deviceNo] = newMarker
        }

        //如果是当前选择的车，则移动到中心
        if (curDeviceNo == veh.deviceNo)
            // The selected vehicle is followed on every update.
            mAMap.animateCamera(CameraUpdateFactory.newLatLng(veh.getLatLng()))

        addAlarmWaves(veh)
    }

    /** 绘制车辆报警水纹 */
    private fun addAlarmWaves(veh: Veh) {
        // Converts 15 px to map distance at the current zoom. With a scalePerPixel of 2 this gives
        // 30, and the five circles get radii 30, 60, 90, 120 and 150.
        val radiusPx = 15 * mAMap.scalePerPixel.toDouble()
        mCenterRadius = radiusPx
        mInterval = radiusPx

        val latLng = veh.getLatLng()
        val circles = circleMap[veh.deviceNo]
        val animator = animatorMap[veh.deviceNo]
        // The old animator and circles are always removed first. A vehicle whose alarm has
        // cleared, or that has gone offline, therefore loses its waves.
        animator?.cancel()

        if (circles != null && circles.isNotEmpty()) {
            for (circle in circles) {
                circle?.remove()
            }
            circles.clear()
        }

        // Waves are drawn only when both alarmStatus and onLineFlag are non-zero.
        if (veh.alarmStatus != 0 && veh.onLineFlag != 0) {
            val newCircles = ArrayList<Circle>()
            for (i in 0..4) {
                val newCircle = MapUtils.addCircle(
                    latLng,
                    mCenterRadius + mInterval * i,
                    mAMap
                )
                newCircles.add(newCircle)
            }
            circleMap[veh.deviceNo] = newCircles

            /** 属性动画 */
            val animatorNew = AnimatorUtils.getValueAnimator(
                0, 50,
                ValueAnimator.AnimatorUpdateListener { animatorNested ->
                    val newRadius = animatorNested.animatedValue as Int
                    for (j in newCircles.indices) {
                        val currentRadiusPx = 15 * mAMap.scalePerPixel.toDouble()
                        mCenterRadius = currentRadiusPx
                        mInterval = currentRadiusPx

                        val currentCircle = newCircles[j]
                        currentCircle?.radius = newRadius + mCenterRadius + mInterval * j

                        // At value 20 with scale 2, ring j=1 gets radius 20+30+30=80, stroke alpha
                        // 35 and fill alpha 55. At value 50 the alphas fall to 5 and 25.
                        currentCircle?.strokeColor = Color.argb(55 - newRadius, 255, 0, 84)
                        currentCircle?.fillColor = Color.argb(75 - newRadius, 247, 209, 222)
                    }
                })
            animatorMap[veh.deviceNo] = animatorNew
        }
    }

    /** Marker点击事件 */
    private val mMarkerClickListener = AMap.OnMarkerClickListener {
        // Clicks for which ViewUtil.isFastClick returns true are ignored.
        if (!ViewUtil.isFastClick()) {
            when (it.snippet) {
                "veh" -> {
                    val veh = it.`object` as Veh
                    getVehInfo(veh.deviceNo)
                }
            }
        }
        // Returning true marks every marker click as handled by this listener.
        true
    }

    /** 定位变化监听 */
    private val myLocationChangeListener = AMap.OnMyLocationChangeListener { location ->
        val locationAMap = AMapLocation(location)
        // Only fixes with errorCode 0 are used, and only the first one after isFirst is set moves
        // the camera.
        if (locationAMap.errorCode == 0) {
            val lat = location.latitude
            val lon = location.longitude
            val latLng = LatLng(lat, lon)

            if (isFirst) {
                isFirst = false
                val update = CameraUpdateFactory.newLatLngZoom(latLng, 12f)
                mAMap.animateCamera(update)
            }
        }
    }
}
