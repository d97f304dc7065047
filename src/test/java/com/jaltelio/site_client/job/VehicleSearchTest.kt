/*
 * Drives the vehicle search screen against the stub server, with the sign-in and screen helpers of
 * the AppTest base. The first test searches a keyword and checks that the matching part of the
 * plate is coloured and that tapping the row opens the map for that plate. It then checks that the
 * type-5 history kept by RecordsDao lists the newest keyword first and clears completely. The
 * second test destroys a MapActivity before vehicle data can reach it and checks that nothing is
 * drawn afterwards.
 */
package com.jaltelio.site_client.job

import android.content.Intent
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.MapView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.MapActivity
import com.jaltelio.site_client.activity.SearchActivity
import com.jaltelio.site_client.adapter.SearchResultAdapter
import com.jaltelio.site_client.model.RecordsDao
import com.jaltelio.site_client.view.SpanTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class VehicleSearchTest : AppTest() {

    @Test
    fun resultsColourTheKeywordOpenTheMapAndHistoryKeepsNewestFirst() {
        signIn()
        val search = start(SearchActivity::class.java)
        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        // Types the keyword, taps search and polls until the list holds a result whose name
        // contains the keyword; the safe cast gives false rather than throwing while the adapter
        // is unset or of another type.
        fun find(keyword: String) {
            search.type(R.id.et_search, keyword)
            search.click(R.id.tv_search)
            waitFor { (list.adapter as? SearchResultAdapter)?.data?.any { it.name.contains(keyword) } == true }
        }
        fun history(): List<Any?> {
            // Tapping img_clean shows the stored history in the same list, so the adapter's data
            // is the keyword list as shown.
            search.click(R.id.img_clean)
            return (list.adapter as BaseQuickAdapter<*, *>).data
        }

        find("A5")
        val name = list.row(0).findViewById<SpanTextView>(R.id.tv_name).text as Spanned
        assertEquals("豫A5K227 | 12", name.toString())
        val spans = name.getSpans(0, name.length, ForegroundColorSpan::class.java)
        // Exactly one coloured span is expected: "A5" at chars 1 to 3, after the one-char province
        // prefix, in 0xFF019CFF.
        assertEquals(listOf(Triple(1, 3, 0xFF019CFF.toInt())), spans.map { Triple(name.getSpanStart(it), name.getSpanEnd(it), it.foregroundColor) })
        list.row(0).performClick()
        val map = next(MapActivity::class.java)
        // The map gets type "3" and the plate shown in the tapped row as string extras.
        assertEquals("3", map.getStringExtra("type"))
        assertEquals("豫A5K227", map.getStringExtra("plateNo"))

        find("A3")
        // After A5 and then A3, A3 comes first; searching A5 again moves it to the front instead
        // of adding a second entry.
        assertEquals(listOf("A3", "A5"), history())
        find("A5")
        assertEquals(listOf("A5", "A3"), history())

        // The clear control sits in the adapter's footer, and clearing must empty both the shown
        // list and the stored type-5 records.
        assertTrue((list.adapter as BaseQuickAdapter<*, *>).footerLayout!!.findViewById<View>(R.id.tv_cleanHistory).performClick())
        assertEquals(emptyList<Any>(), (list.adapter as BaseQuickAdapter<*, *>).data)
        assertEquals(emptyList<String>(), RecordsDao(app).getRecordsListByType(5))
    }

    @Test
    fun aMapClosedBeforeTheTrucksArriveDrawsNoneOfThem() {
        signIn()
        val intent = Intent(app, MapActivity::class.java).putExtra("type", "3").putExtra("plateNo", "豫A5K227")
        // The whole create-to-destroy lifecycle runs while this thread holds the server state's
        // lock, so any reply that needs that lock can only come after destroy; settle then lets it
        // arrive.
        val map = synchronized(server.state()) {
            Robolectric.buildActivity(MapActivity::class.java, intent).setup().pause().stop().destroy().get()
        }
        settle()
        // The destroyed map's view must have gained no children from the late reply.
        assertEquals(0, map.findViewById<MapView>(R.id.mapView).childCount)
    }
}
