/*
 * Checks the web pages reached from the login screen and from the home banner. With the privacy
 * agreement not yet read, the login screen shows a dialog whose tv_all link opens the agreement.
 * After DataServer.mReadPrivacyAgreement is set, the login screen's own link opens it, and the
 * agreement screen loads the server's privacy page. The banner test finds the server's banner by
 * the title the intent carries. It checks that the detail screen shows that title and loads the
 * server URL joined with its bannerJumpUrl.
 */
package com.jaltelio.site_client.job

import android.view.View
import android.webkit.WebView
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.AgreementActivity
import com.jaltelio.site_client.activity.BannerDetailActivity
import com.jaltelio.site_client.activity.LoginActivity
import com.jaltelio.site_client.activity.MainActivity
import com.jaltelio.site_client.adapter.ImageAdapter
import com.jaltelio.site_client.model.response.BannerData
import com.jaltelio.site_client.utils.DataServer
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

class PagesTest : AppTest() {

    /**
     * Gives the last URL the screen's WebView was asked to load, or null when none was.
     */
    private fun loadedUrl(activity: android.app.Activity): String? =
        shadowOf(activity.findViewById<WebView>(R.id.web)).lastLoadedUrl

    @Test
    fun agreementFromLoginAndBannerFromHome() {
        // First run: the privacy dialog's link; then the login screen's link.
        start(LoginActivity::class.java)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_all).performClick())
        next(AgreementActivity::class.java)
        // Marks the agreement read before the login screen is started again, so the second part
        // taps that screen's own link.
        DataServer.mReadPrivacyAgreement = true
        start(LoginActivity::class.java).click(R.id.tvAgreement)
        val agreement = start(AgreementActivity::class.java, next(AgreementActivity::class.java))
        val terms = server.url() + "agreement/privacy.html"
        assertEquals(terms, loadedUrl(agreement))
        assertTrue(URL(terms).readText().contains(server.state().getAsJsonObject("agreement")["text"].asString))

        signIn()
        val main = start(MainActivity::class.java)
        val banner = main.findViewById<Banner<BannerData, ImageAdapter>>(R.id.banner)
        // Waits for two banners and a bound view holder before clicking the holder's item.
        assertTrue(waitFor { banner.adapter.realCount == 2 && banner.adapter.viewHolder != null })
        banner.adapter.viewHolder.itemView.performClick()
        val intent = next(BannerDetailActivity::class.java)
        val seeded = server.state().getAsJsonArray("banners").map { it.asJsonObject }
            .first { it["title"].asString == intent.getStringExtra("title") }
        assertEquals(1, seeded["levelType"].asInt)
        // The expected URL is the server address joined with the banner's relative bannerJumpUrl.
        val url = server.url() + seeded["bannerJumpUrl"].asString
        assertEquals(url, intent.getStringExtra("url"))

        val page = start(BannerDetailActivity::class.java, intent)
        assertEquals(seeded["title"].asString, page.text(R.id.tvTitle))
        assertEquals(url, loadedUrl(page))
    }
}
