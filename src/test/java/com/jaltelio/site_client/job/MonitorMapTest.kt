/*
 * Opens the monitor tab of the main screen and checks the truck markers on its map against the
 * test server's vehicles. Markers are found by scanning the MapView's children for a Marker tag
 * whose object is a Veh. The plus, minus and reset buttons are checked by zoom level relative to
 * the fitted zoom. The second test starts with the vehicle path failing, then lets ten seconds of
 * main-looper time pass so that a later poll loads the five trucks. It then blanks every vehicle's
 * lat to check that reset centres on the user's position.
 */
package com.jaltelio.site_client.job

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amap.api.maps.MapView
import com.amap.api.maps.model.Marker
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.MainActivity
import com.jaltelio.site_client.dialog.VehInfoView
import com.jaltelio.site_client.fragment.MonitorFragment
import com.jaltelio.site_client.job.SiteSteps.later
import com.jaltelio.site_client.model.response.Veh
import com.jaltelio.site_client.utils.DataServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MonitorMapTest : AppTest() {

    @Test
    fun trucksAreMarkedAndATappedTruckShowsItsGeocodedAddress() {
        signIn()
        val main = start(MainActivity::class.java)
        // The second tab holds the monitor fragment, which is then found by its "monitor" tag.
        main.findViewById<ViewGroup>(R.id.layTabs).getChildAt(1).performClick()
        settle()
        val monitor = main.supportFragmentManager.findFragmentByTag("monitor") as MonitorFragment
        val map = monitor.requireView().findViewById<MapView>(R.id.mapView)
        // The map stand-in lays each marker out as a child view tagged with its Marker.
        fun markers() = (0 until map.childCount).map { map.getChildAt(it) }.filter { it.tag is Marker }
        // Plate numbers are sorted so the comparison does not depend on the order of the marker
        // views.
        fun trucks() = markers().map { ((it.tag as Marker).`object` as Veh).plateNo }.sorted()
        fun tap(id: Int) {
            assertTrue(monitor.requireView().findViewById<View>(id).performClick())
            settle()
        }
        fun zoom() = map.map.cameraPosition.zoom
        val all = listOf("豫A2C661", "豫A3H518", "豫A5K227", "豫A7M903", "豫A9F035")
        assertTrue(waitFor { trucks() == all })

        // This is the zoom that fits all five trucks; each button step is checked as one level
        // above or below it.
        val fitted = zoom()
        tap(R.id.btnPlus)
        assertEquals(fitted + 1, zoom(), 0.01f)
        tap(R.id.btnMinus)
        tap(R.id.btnMinus)
        // One plus and two minus steps leave the zoom one level below the fitted value, for
        // example 11 when it fitted at 12.
        assertEquals(fitted - 1, zoom(), 0.01f)
        tap(R.id.btnReset)
        // Reset refits the camera, so the zoom returns to the fitted value and all trucks stay
        // marked.
        assertTrue(waitFor { trucks() == all && Math.abs(zoom() - fitted) < 0.01f })

        later()
        markers().first { ((it.tag as Marker).`object` as Veh).plateNo == "豫A5K227" }.performClick()
        fun sheetText(id: Int) = (monitor.childFragmentManager.findFragmentByTag("veh") as VehInfoView?)?.view
            ?.findViewById<TextView>(id)?.text?.toString() ?: ""
        // The address arrives after the tap, so the test waits for it; sheetText gives an empty
        // string while the "veh" sheet or its view is absent.
        waitFor { sheetText(R.id.tvLastAddress).isNotEmpty() }
        assertEquals("豫A5K227 | 12", sheetText(R.id.tvVehNo))
        assertEquals("郑州市中原区建设西路与桐柏路交叉口东北角建设西路安置房项目工地", sheetText(R.id.tvLastAddress))
    }

    @Test
    fun aFailedFirstLoadIsPolledAgainAndTrucksWithoutPositionsLeaveTheSiteInView() {
        signIn()
        val path = "/mapMonitor/siteMonitor/monitor/vehicle"
        server.down.add(path)
        val main = start(MainActivity::class.java)
        main.findViewById<ViewGroup>(R.id.layTabs).getChildAt(1).performClick()
        settle()
        val monitor = main.supportFragmentManager.findFragmentByTag("monitor") as MonitorFragment
        val map = monitor.requireView().findViewById<MapView>(R.id.mapView)
        fun trucks() = (0 until map.childCount).map { map.getChildAt(it).tag }.filterIsInstance<Marker>().size
        assertTrue(waitFor { toast() == DataServer.NETWORK_ERROR })
        assertEquals(0, trucks())

        server.down.remove(path)
        // Ten seconds of main-looper time let the next poll run with the vehicle path working
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(waitFor { trucks() == 5 })

        // Blanks every vehicle's lat under the state lock, so no truck has a usable position on
        // the next fit.
        synchronized(server.state()) { server.state().getAsJsonArray("vehicles").forEach { it.asJsonObject.addProperty("lat", "") } }
        assertTrue(monitor.requireView().findViewById<View>(R.id.btnReset).performClick())
        settle()
        val camera = map.map.cameraPosition
        // With no truck positions to fit, the camera falls back to zoom 12 on DataServer's user
        // latitude and longitude.
        assertEquals(12f, camera.zoom, 0.01f)
        assertEquals(DataServer.mUserLat.toDouble(), camera.target.latitude, 1e-6)
        assertEquals(DataServer.mUserLon.toDouble(), camera.target.longitude, 1e-6)
    }
}
