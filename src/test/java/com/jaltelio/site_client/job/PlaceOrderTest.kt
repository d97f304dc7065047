/*
 * Fills the place-order form step by step, checking after each missing field that submit shows the
 * toast for the first empty one, then checks the order the server stores. The helper tap advances
 * the system clock past the screen's click guard, clicks, then idles the main looper, so every
 * step finishes before the next. Option fields open a dialog whose rows are picked by value, and
 * the date comes from the "time" fragment. The address comes from SearchPlaceActivity, whose
 * result is fed back by hand after granting location permission and setting a last known GPS
 * location. The option load and the submit are each also tried once with their path failing.
 */
package com.jaltelio.site_client.job

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.PlaceOrderActivity
import com.jaltelio.site_client.activity.SearchPlaceActivity
import com.jaltelio.site_client.utils.DataServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.time.LocalDate

class PlaceOrderTest : AppTest() {

    /**
     * Set by the test before any helper runs; every helper reads its views from it.
     */
    private lateinit var screen: PlaceOrderActivity

    /** Lets the screen's fast-click guard (half a second) pass, then taps. */
    private fun tap(id: Int) {
        // 600 ms is more than the half-second guard, so back-to-back taps are not dropped.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600))
        assertTrue(screen.findViewById<View>(id).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun submitSays(tip: String) {
        tap(R.id.btnCreateOrder)
        assertEquals(tip, toast())
    }

    /** Opens the field's option dialog and taps the rows with these values. */
    private fun pick(field: Int, vararg values: String): android.app.Dialog {
        tap(field)
        assertTrue(waitFor { ShadowDialog.getLatestDialog().findViewById<RecyclerView?>(R.id.recyclerView) != null })
        val dialog = ShadowDialog.getLatestDialog()
        val rv = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows are found by each value's index in the adapter data, so the values must match the
        // option strings exactly.
        val options = (rv.adapter as BaseQuickAdapter<*, *>).data
        values.forEach { assertTrue(rv.row(options.indexOf(it)).performClick()) }
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    /** Taps [id] while the server is down at [path]: the loading dialog closes and the network error shows. */
    private fun tapWhileDown(path: String, id: Int) {
        server.down.add(path)
        tap(id)
        assertTrue(waitFor { !screen.loadingDialog.isShowing && toast() == DataServer.NETWORK_ERROR })
        // Clears every failing path, not only this one.
        server.down.clear()
    }

    private fun pickDay(day: LocalDate) {
        tap(R.id.tvConstructTime)
        val picker = screen.supportFragmentManager.findFragmentByTag("time")!!.requireView()
        // DatePicker months are zero-based, hence monthValue - 1; for example March is passed as
        // 2.
        picker.findViewById<DatePicker>(R.id.datePicker).updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        assertTrue(picker.findViewById<View>(R.id.sure).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun filledFormWithPickedOptionsTimeAndPlaceCreatesAnOrderToReview() {
        signIn()
        screen = start(PlaceOrderActivity::class.java)
        assertEquals("郑州中原商砼有限公司", screen.text(R.id.tvEnterprise))
        tapWhileDown("/dispatch/sysWsDict", R.id.tvGrade)

        submitSays("请选择浇筑时间")
        pickDay(LocalDate.now().minusDays(1))
        // Yesterday is refused as an unreasonable time; tomorrow passes.
        submitSays("请选择合理的浇筑时间")
        pickDay(LocalDate.now().plusDays(1))
        submitSays("请输入浇筑部位")
        screen.type(R.id.etConstructLocation, "7#楼3层顶板")
        submitSays("请输入标号")
        pick(R.id.tvGrade, "30")
        // The picked value 30 is shown with a C prefix, but the stored grade stays "30".
        assertEquals("C30", screen.text(R.id.tvGrade))
        submitSays("请输入方量")
        screen.type(R.id.etCubeCount, "18")
        submitSays("请选择坍落度")
        pick(R.id.tvSlump, "180±20")
        submitSays("请选择浇筑方式")
        // The construct type takes several rows; its confirm button joins them with a comma.
        pick(R.id.tvConstructType, "泵送", "溜槽").findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("泵送,溜槽", screen.text(R.id.tvConstructType))
        submitSays("请输入联系人")
        // The info button fills the contact fields; clearing the phone makes submit ask for it,
        // and a second tap fills it again.
        tap(R.id.imgInfo)
        assertEquals("李明", screen.text(R.id.etContact))
        screen.findViewById<EditText>(R.id.etContactPhone).setText("")
        submitSays("请输入联系电话")
        tap(R.id.imgInfo)

        // The address: SearchPlaceActivity locates the user, lists the places there, one is picked.
        tap(R.id.imgLocation)
        val request = next(SearchPlaceActivity::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 34.7566100641; longitude = 113.64964385 })
        val search = start(SearchPlaceActivity::class.java, request)
        assertTrue(search.findViewById<RecyclerView>(R.id.recyclerView).row(0).performClick())
        search.click(R.id.btnSure)
        assertTrue(search.isFinishing)
        // The search screen's result code and intent are handed back to the form by hand.
        shadowOf(screen).receiveResult(request, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        val address = "郑州市建设西路安置房项目工地中原区建设西路与桐柏路交叉口东北角"
        assertEquals(address, screen.text(R.id.tvAddress))

        tapWhileDown("/orderform/app/order/", R.id.btnCreateOrder)
        // Six orders means the failed submit stored nothing.
        assertEquals(6, server.state().getAsJsonArray("orders").size())
        tap(R.id.btnCreateOrder)
        assertTrue(waitFor { ShadowDialog.getLatestDialog().findViewById<TextView?>(R.id.content)?.text?.toString() == "成功下单!" })
        val done = ShadowDialog.getLatestDialog()
        val order = server.state().getAsJsonArray("orders").map { it.asJsonObject }.last()
        // The new order takes the next number after the six existing ones and starts in state 0,
        // waiting for review.
        assertEquals("DD100007", order["orderNo"].asString)
        assertEquals(0, order["state"].asInt)
        assertEquals(listOf("30", "18", "180±20", "泵送,溜槽", "13803710002", address),
            listOf("grade", "orderCubeCount", "slump", "construcType", "contactPhone", "address").map { order[it].asString })
        // Only the date part of construcTime is checked, against tomorrow as picked.
        assertEquals(LocalDate.now().plusDays(1).toString(), order["construcTime"].asString.substring(0, 10))
        assertTrue(done.findViewById<View>(R.id.btn_confirm).performClick())
        assertTrue(screen.isFinishing)
    }
}
