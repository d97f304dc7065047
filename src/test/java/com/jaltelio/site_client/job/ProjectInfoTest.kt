/*
 * Checks the project-info screen under three server conditions. With no session it toasts the
 * server's refusal. After signIn it fills each field from the server's "site" record. With
 * "/mapMonitor/site" failing it toasts DataServer.NETWORK_ERROR and closes its loading dialog.
 */
package com.jaltelio.site_client.job

import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.ProjectInfoActivity
import com.jaltelio.site_client.utils.DataServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectInfoTest : AppTest() {

    @Test
    fun showsTheSiteFromTheServerOrItsError() {
        // Without a session the server refuses and its message is shown.
        start(ProjectInfoActivity::class.java)
        assertEquals("登录已失效，请重新登录", toast())

        signIn()
        // The contact is written into the server state before the screen starts, so the tvContacts
        // check shows that field comes from the response.
        server.state().getAsJsonObject("site").addProperty("contacts", "赵六")
        val info = start(ProjectInfoActivity::class.java)
        assertEquals("龙湖金融岛三期项目", info.text(R.id.tvSiteName))
        assertEquals("ZZGD-2023-0157", info.text(R.id.tvSiteBusinessNo))
        assertEquals("中建七局第二建筑有限公司", info.text(R.id.tvBuildingUnit))
        assertEquals("河南省郑州市金水区龙湖外环东路与如意西路交叉口", info.text(R.id.tvAddress))
        assertEquals("赵六", info.text(R.id.tvContacts))
        assertEquals("13803710001", info.text(R.id.tvContactPhone))

        server.down.add("/mapMonitor/site")
        val failed = start(ProjectInfoActivity::class.java)
        // The failure arrives after start returns, so the toast is polled for rather than read
        // once.
        assertTrue(waitFor { toast() == DataServer.NETWORK_ERROR })
        assertFalse(failed.loadingDialog.isShowing)
    }
}
