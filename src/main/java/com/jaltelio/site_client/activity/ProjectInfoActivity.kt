/*
 * Loads the current site's details once when the screen opens and fills six text views with them.
 * The request runs through RetrofitManager on an io thread and delivers its result on the main
 * thread, where showInfo either writes the fields or shows the server's message as a toast.
 */
package com.jaltelio.site_client.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.response.SiteInfoModel
import com.jaltelio.site_client.network.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ProjectInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_info)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitle).apply {
            text = "项目信息"
        }
        findViewById<ImageView>(R.id.imgBack).setOnClickListener { onBackPressed() }
        getSiteInfo()
    }

    private fun getSiteInfo() {
        // The dialog is shown before subscribing and dismissed only in the completion callback;
        // the error path goes to requestFailed instead.
        loadingDialog.show()
        addDisposables(
            RetrofitManager.apiOrderHelper.getSiteInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        showInfo(it)
                    }, {
                        requestFailed(it)
                    }, {
                        loadingDialog.dismiss()
                    }
                )
        )
    }

    private fun showInfo(data: SiteInfoModel) {
        // Only code 1 fills the views; any other code leaves them at their layout values and shows
        // data.message, so a response with code 0 shows only the toast.
        if (data.code == 1) {
            findViewById<TextView>(R.id.tvAddress).apply {
                text = data.data.address
            }
            findViewById<TextView>(R.id.tvBuildingUnit).apply {
                text = data.data.buildingUnit
            }
            findViewById<TextView>(R.id.tvContacts).apply {
                text = data.data.contacts
            }
            findViewById<TextView>(R.id.tvContactPhone).apply {
                text = data.data.contactPhone
            }
            findViewById<TextView>(R.id.tvSiteName).apply {
                text = data.data.siteName
            }
            findViewById<TextView>(R.id.tvSiteBusinessNo).apply {
                text = data.data.siteBusinessNo
            }
        } else {
            toast(data.message)
        }
    }

}
