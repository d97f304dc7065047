/*
 * Lets the user pick a place on a map and hands it back to the activity that started this one.
 * Creation first asks for fine location permission. Once it is granted, a one-shot location fix
 * centres the map and marker and records the address and city. Panning the map moves the marker,
 * and when the camera settles, the centre is reverse-geocoded and its address drives a POI search.
 * Search-field keywords feed the same search, and tapping a result fills the address, lat and lng
 * that the confirm button returns with result code 101. The camera listener is removed before
 * programmatic moves and put back on the next map touch.
 */
package com.jaltelio.site_client.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.chad.library.adapter.base.BaseQuickAdapter
import com.gyf.immersionbar.ImmersionBar
import com.jaltelio.site_client.R
import com.jaltelio.site_client.adapter.PosAdapter
import com.jaltelio.site_client.utils.DataServer

import kotlinx.android.synthetic.main.activity_search_place.*

import pub.devrel.easypermissions.EasyPermissions

class SearchPlaceActivity : BaseActivity(), AMap.OnCameraChangeListener,
    EasyPermissions.PermissionCallbacks, PoiSearch.OnPoiSearchListener {

    /**
     * The single marker shared by the location fix, both camera callbacks and list taps; each
     * creates it when null and otherwise only moves it.
     */
    private var marker: Marker? = null
    /**
     * City name from the location fix, used to restrict every POI query; it stays null until a fix
     * succeeds.
     */
    private var city: String? = null

    private val aMap: AMap by lazy {
        mapView.map
    }
    private val icon: BitmapDescriptor by lazy {
        BitmapDescriptorFactory.fromResource(R.mipmap.ic_location)
    }
    /**
     * The three values returned by the confirm button, all kept as strings; lat and lng are
     * assigned only in the list tap handler, and address also by the location fix.
     */
    private var address: String = ""
    private var lng: String = ""
    private var lat: String = ""

    /**
     * The adapter wraps this same list object, so clearing and refilling it in onPoiSearched
     * changes what the adapter shows.
     */
    private var list: ArrayList<PoiItem> = ArrayList()
    private val adapter: PosAdapter by lazy {
        PosAdapter(list)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).reset().init()
        setContentView(R.layout.activity_search_place)
        mapView.onCreate(savedInstanceState)
        initView()
    }

    private fun initView() {
        askPermissionOfLocation()
        val uiSettings = aMap.uiSettings
        uiSettings.isZoomControlsEnabled = false
        // Reverse geocoding of the map centre runs only while this listener is attached.
        aMap.setOnCameraChangeListener(this)

        // Search and list taps detach the camera listener; any later touch on the map reattaches
        // it so dragging drives the search again.
        aMap.setOnMapTouchListener {
            aMap.setOnCameraChangeListener(this)
        }
        // Writes the extras onto the intent that launched this activity and returns it to the
        // caller.
        btnSure.setOnClickListener {
            intent.putExtra("address", address)
            intent.putExtra("lat", lat)
            intent.putExtra("lng", lng)
            setResult(101, intent)
            finish()
        }
        btnCancel.setOnClickListener {
            finish()
        }
    }

    /**
     * 启动定位
     */
    private fun startLocation() {
        // A new client is built on each call; with once-location set, it delivers a single
        // callback.
        val mLocationClient = AMapLocationClient(applicationContext)
        mLocationClient.setLocationListener(locationSingleListener)
        val mLocationOption =
            AMapLocationClientOption()
        mLocationOption.isOnceLocation = true
        //关闭缓存机制
        mLocationOption.isLocationCacheEnable = false
        mLocationClient.setLocationOption(mLocationOption)
        //启动定位
        mLocationClient.startLocation()

        // The keyword listener is only installed here, so search from the field works only after
        // location permission was granted.
        etSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val keywords = etSearch.text.toString().trim()
                    if (!TextUtils.isEmpty(keywords)) {
                        // Detaches camera handling so map moves do not start a reverse-geocode
                        // search until the user touches the map again.
                        aMap.setOnCameraChangeListener(null)
                        // An empty type string leaves the search to keywords and city, asking for
                        // the first page of up to 50 POIs.
                        val mQuery = PoiSearch.Query(keywords, "", city)
                        mQuery.pageSize = 50
                        mQuery.pageNum = 1
                        val poiSearch = PoiSearch(this@SearchPlaceActivity, mQuery)
                        poiSearch.setOnPoiSearchListener(this@SearchPlaceActivity)
                        poiSearch.searchPOIAsyn()
                    }
                    closeInputKeyboard(etSearch)
                }
                // Returning false lets the editor also run its default action handling.
                return false
            }
        })
    }

    /**
     * 定位监听
     */
    private val locationSingleListener: AMapLocationListener = object : AMapLocationListener {
        override fun onLocationChanged(amapLocation: AMapLocation?) {
            // A failed fix (non-zero error code) carries no position or address, so it is ignored.
            if (amapLocation != null && amapLocation.errorCode == 0) {
                val latitude: Double = amapLocation.latitude
                val longitude: Double = amapLocation.longitude
                // Logs the POI name of the fix under the tag "===".
                Log.d("===", amapLocation.poiName)
                address = amapLocation.address
                city = amapLocation.city
                val latLng = LatLng(
                    latitude,
                    longitude
                )
                if (marker == null) {
                    marker =
                        aMap.addMarker(MarkerOptions().icon(icon).position(latLng))
                } else if (marker != null) {
                    marker!!.position = latLng
                }
                // Zooms to level 16 on the fix; if the camera listener is attached, the move ends
                // in onCameraChangeFinish and starts a search around the current position.
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
            }
        }
    }

    /**
     * Runs once camera movement stops: it places the marker at the centre and then
     * reverse-geocodes that point. The query uses a 300 radius in AMap coordinates, and the
     * formatted address becomes the keyword of a POI search in the current city. Only a null
     * result is skipped; rCode is not checked.
     */
    override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
        if (cameraPosition != null) {
            val lat: Double = cameraPosition.target.latitude
            val lng: Double = cameraPosition.target.longitude
            val latLng = LatLng(
                lat,
                lng
            )
            if (marker == null) {
                marker = aMap.addMarker(MarkerOptions().icon(icon).position(latLng))
            } else if (marker != null) {
                marker!!.position = latLng
            }
            val latLonPoint = LatLonPoint(lat, lng)
            val geocodeSearch = GeocodeSearch(this)
            geocodeSearch.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
                    if (result != null) {
                        val addressComponent =
                            result.regeocodeAddress
                        val keyword = addressComponent.formatAddress

                        val mQuery = PoiSearch.Query(keyword, "", city)
                        mQuery.pageSize = 50
                        mQuery.pageNum = 1
                        val poiSearch = PoiSearch(this@SearchPlaceActivity, mQuery)
                        poiSearch.setOnPoiSearchListener(this@SearchPlaceActivity)
                        poiSearch.searchPOIAsyn()
                    }
                }

                // Forward geocoding is never requested here, so this callback has nothing to do.
                override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {

                }
            })
            val query = RegeocodeQuery(
                latLonPoint,
                300f,
                GeocodeSearch.AMAP
            )
            geocodeSearch.getFromLocationAsyn(query)
        }
    }

    /**
     * Called repeatedly while the camera moves; it only keeps the marker on the centre and starts
     * no network request.
     */
    override fun onCameraChange(cameraPosition: CameraPosition?) {
        if (cameraPosition != null) {
            val lat: Double = cameraPosition.target.latitude
            val lng: Double = cameraPosition.target.longitude
            val latLng = LatLng(
                lat,
                lng
            )
            if (marker == null) {
                marker = aMap.addMarker(MarkerOptions().icon(icon).position(latLng))
            } else if (marker != null) {
                marker!!.position = latLng
            }
        }
    }


    /**
     * Replaces the whole list with the new results and resets the selection to -1 so no row is
     * highlighted. It reassigns the adapter and the item click listener on each result; a null
     * result leaves the old list in place.
     */
    override fun onPoiSearched(result: PoiResult?, rCode: Int) {
        if (result != null) {
            list.clear()
            list.addAll(result.pois)
            adapter.currentPosition = -1
            recyclerView.adapter = adapter
            adapter.notifyDataSetChanged()
            adapter.setOnItemClickListener{ baseQuickAdapter: BaseQuickAdapter<*, *>, view1: View, position:Int ->
                adapter.currentPosition = position
                adapter.notifyDataSetChanged()
                val poiItem = list[position]
                val latLonPoint = poiItem.latLonPoint
                val lat = latLonPoint.latitude
                val lng = latLonPoint.longitude
                val latLng = LatLng(
                    lat,
                    lng
                )
                if (marker == null) {
                    marker = aMap.addMarker(MarkerOptions().icon(icon).position(latLng))
                } else if (marker != null) {
                    marker!!.position = latLng
                }
                this.lat = lat.toString()
                this.lng = lng.toString()
                // The pieces are concatenated with no separator, so a city "A", title "B" and
                // snippet "C" give the address "ABC".
                this.address = list[position].cityName+list[position].title+list[position].snippet
                // Detached before animating so the zoom does not reverse-geocode and replace the
                // list the user just picked from.
                aMap.setOnCameraChangeListener(null)
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
            }
        }
    }

    override fun onPoiItemSearched(p0: PoiItem?, rCode: Int) {

    }

    /**
     * Requests fine location under DataServer.ACCESS_FINE_LOCATION_CODE; the outcome arrives
     * through onPermissionsGranted or onPermissionsDenied.
     */
    private fun askPermissionOfLocation() {
        val perms: String =
            Manifest.permission.ACCESS_FINE_LOCATION
        EasyPermissions.requestPermissions(
            this,
            "需要获取您的位置权限,请允许获取您的位置信息",
            DataServer.ACCESS_FINE_LOCATION_CODE,
            perms
        )
    }

    /**
     * On denial it shows a toast and opens this app's system settings page so the permission can
     * be enabled by hand.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        when (requestCode) {
            DataServer.ACCESS_FINE_LOCATION_CODE -> {
                toast("定位权限获取失败,定位功能不可用！")
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri: Uri =
                    Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
            }
        }
    }

    /**
     * Location, and with it the keyword search listener, starts only after this request code is
     * granted.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        when (requestCode) {
            DataServer.ACCESS_FINE_LOCATION_CODE -> {
                startLocation()
            }
        }
    }

    /**
     * Hands the system result to EasyPermissions, which dispatches it to the granted or denied
     * callbacks above.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * The map view has to receive the activity's lifecycle events; these overrides forward resume,
     * pause, save and destroy to it.
     */
    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }
}
