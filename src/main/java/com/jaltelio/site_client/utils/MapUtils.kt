/*
 * Helpers for an AMap map: a heading angle between two coordinates, a marker bitmap built from an
 * inflated layout for one vehicle, and a semi-transparent circle overlay. getAngle relies on
 * getSlope, which marks a north-south line with Double.MAX_VALUE instead of dividing by zero.
 * getVehView picks images by the vehicle's markerType and by whether it is the current device,
 * then renders the view into a bitmap. The object holds only the two circle colours.
 */
package com.jaltelio.site_client.utils

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.response.Veh

import kotlin.math.atan

object MapUtils {
    /**
     * Alpha 55 and 75 out of 255 keep the circle outline and fill mostly transparent over the map.
     */
    private val STROKE_COLOR = Color.argb(55, 255, 0, 84)
    private val FILL_COLOR = Color.argb(75, 247, 209, 222)

    /**
     * Slope is latitude change per longitude change, so latitude plays the y axis and longitude
     * the x axis.
     */
    private fun getSlope(fromPoint: LatLng, toPoint: LatLng): Double {
        //计算斜率
        if (toPoint.longitude == fromPoint.longitude) {
            // Equal longitudes would divide by zero; this sentinel tells getAngle the movement is
            // straight north or south.
            return Double.MAX_VALUE
        }
        return ((toPoint.latitude - fromPoint.latitude)
                / (toPoint.longitude - fromPoint.longitude))
    }

    /**
     * Returns degrees with north as 0, growing counterclockwise: from (lat 0, lon 0) to (1, 1) the
     * slope is 1, atan gives 45, deltaAngle is 0, so 45 - 90 = -45; to (1, -1) the slope is -1,
     * atan gives -45, deltaAngle is 180, so 180 - 45 - 90 = 45.
     */
    fun getAngle(fromPoint: LatLng, toPoint: LatLng): Float {

        //斜率
        val slope = getSlope(fromPoint, toPoint)
        if (slope == Double.MAX_VALUE) {
            // Identical points also land here and return 180, since the latitude is not greater.
            return if (toPoint.latitude > fromPoint.latitude)
                0f
            else 180f
        }
        // atan only covers -90..90 degrees. When moving west (dLon < 0), 180 is added to reach the
        // other half-plane, also due west, where dLat is 0.
        val deltaAngle: Float =
            if (toPoint.longitude < fromPoint.longitude)
                180f
            else 0f

        val degrees = atan(slope) / Math.PI * 180.0
        // Subtracting 90 turns the angle measured from east into one measured from north.
        return ((deltaAngle + degrees) - 90).toFloat()
    }

    /**
     * The layout is inflated without a parent and only used as a drawing source for the returned
     * icon.
     */
    fun getVehView(context: Context?, veh: Veh, curDeviceNo: String?): BitmapDescriptor {

        val vehView =
            View.inflate(context, R.layout.map_marker_image, null)
        val vehNo = vehView.findViewById<TextView>(R.id.vehNo)
        val innerView = vehView.findViewById<ImageView>(R.id.imgInner)
        val outerView = vehView.findViewById<ImageView>(R.id.imgOuter)


        // The self number is shown as the label when present, otherwise the plate number.
        if (TextUtils.isEmpty(veh.selfNo)) {
            vehNo.text = (veh.plateNo)
        } else {
            vehNo.text = (veh.selfNo)
        }
        vehNo.visibility = View.VISIBLE
        // When curDeviceNo equals veh.deviceNo the larger images are used for this vehicle; for
        // markerType 3 or any value not listed, both images stay as the layout inflated them.
        when (veh.markerType) {
            //充电
            0 -> {
                //小车
                if (curDeviceNo != veh.deviceNo) innerView.setImageResource(R.mipmap.veh_charging)
                else innerView.setImageResource(R.mipmap.veh_charging_big)
            }
            //离线
            1 -> {
                if (curDeviceNo != veh.deviceNo) innerView.setImageResource(R.mipmap.veh_offline)
                else innerView.setImageResource(R.mipmap.veh_offline_big)
            }
            //无信息
            2 -> {
                if (curDeviceNo != veh.deviceNo) innerView.setImageResource(R.mipmap.veh_no_info)
                else innerView.setImageResource(R.mipmap.veh_no_info_big)
            }
            //正向行驶
            4 -> {
                if (curDeviceNo != veh.deviceNo) {
                    outerView.setImageResource(R.mipmap.veh_run_forward_outer)
                    innerView.setImageResource(R.mipmap.veh_run_forward_inner)
                    // Here only the outer image follows the vehicle direction and the inner image
                    // stays upright; case 5 rotates the inner image instead.
                    outerView.rotation = veh.direction
                } else {
                    outerView.setImageResource(R.mipmap.veh_run_forward_outer_big)
                    innerView.setImageResource(R.mipmap.veh_run_forward_inner_big)
                    outerView.rotation = veh.direction
                }
            }
            //行驶
            5 -> {
                //小车
                if (curDeviceNo != veh.deviceNo) {
                    innerView.setImageResource(R.mipmap.veh_run)
                    innerView.rotation = veh.direction
                } else {
                    innerView.setImageResource(R.mipmap.veh_run_big)
                    innerView.rotation = veh.direction
                }
            }
            //反向行驶
            6 -> {
                if (curDeviceNo != veh.deviceNo) {
                    outerView.setImageResource(R.mipmap.veh_run_reverse_outer)
                    innerView.setImageResource(R.mipmap.veh_run_reverse_inner)
                    outerView.rotation = veh.direction
                } else {
                    outerView.setImageResource(R.mipmap.veh_run_reverse_outer_big)
                    innerView.setImageResource(R.mipmap.veh_run_reverse_inner_big)
                    outerView.rotation = veh.direction
                }
            }
            //acc开停止
            7 -> {
                if (curDeviceNo != veh.deviceNo) innerView.setImageResource(R.mipmap.veh_stop_acc_on)
                else innerView.setImageResource(R.mipmap.veh_stop_acc_on_big)
            }
            //正向停止
            8 -> {
                if (curDeviceNo != veh.deviceNo) innerView.setImageResource(R.mipmap.veh_stop_forward)
                else innerView.setImageResource(R.mipmap.veh_stop_forward_big)
            }
            //反向停止
            9 -> {
                if (curDeviceNo != veh.deviceNo) innerView.setImageResource(R.mipmap.veh_stop_reverse)
                else innerView.setImageResource(R.mipmap.veh_stop_reverse_big)
            }
            //acc关停止
            10 -> {
                if (curDeviceNo != veh.deviceNo) innerView.setImageResource(R.mipmap.veh_stop_acc_off)
                else innerView.setImageResource(R.mipmap.veh_stop_acc_off_big)
            }
            //图标车（智能音柱）
            11 -> {
                if (curDeviceNo != veh.deviceNo) innerView.setImageResource(R.mipmap.veh_signal_icon)
                else innerView.setImageResource(R.mipmap.veh_signal_icon_big)
            }
        }
        // Renders the filled-in view into a bitmap descriptor that can serve as a marker icon.
        return BitmapDescriptorFactory.fromView(vehView)
    }

    /**
     *  绘制圆形覆盖物
     */
    fun addCircle(latLng: LatLng?, radius: Double, aMap: AMap): Circle {
        // Builds a circle with a 1-pixel stroke and the fixed colours above at the given center
        // and radius, and returns the Circle that AMap added.
        val options = CircleOptions()
        options.strokeWidth(1f)
        options.fillColor(FILL_COLOR)
        options.strokeColor(STROKE_COLOR)
        options.center(latLng)
        options.radius(radius)
        return aMap.addCircle(options)
    }
}
