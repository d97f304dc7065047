/*
 * Shows the signed-in user's nickname and account from DataServer and the current cache size, and
 * handles taps on six rows. Five rows open their screens through forward; the cache row clears the
 * cache and shows the new size. onViewCreated fills the texts and wires every row to this
 * fragment's onClick. onHiddenChanged re-reads the size each time the tab becomes visible again.
 */
package com.jaltelio.site_client.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jaltelio.common_library.utils.CacheManager
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.AgreementActivity
import com.jaltelio.site_client.activity.PersonInfoActivity
import com.jaltelio.site_client.activity.ProjectInfoActivity
import com.jaltelio.site_client.activity.PushSettingActivity
import com.jaltelio.site_client.activity.SuggestActivity
import com.jaltelio.site_client.utils.DataServer

import kotlinx.android.synthetic.main.fragment_setting.*

/** Settings tab: the user, project information, push settings, feedback, agreement, cache. */
class SettingFragment : BaseFragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_setting, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvNickName.text = DataServer.mUserNickName
        tvAccount.text = "登录账号  ${DataServer.mUserAccount}"
        // The size is read once here; onHiddenChanged and the cache row refresh it later.
        showCacheSize()

        layUser.setOnClickListener(this)
        layProject.setOnClickListener(this)
        layPush.setOnClickListener(this)
        laySuggest.setOnClickListener(this)
        layAgreement.setOnClickListener(this)
        layCache.setOnClickListener(this)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The tab is only hidden and shown again, so the cache may have grown meanwhile.
        if (!hidden) showCacheSize()
    }

    // A null view matches no branch, so nothing happens.
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.layUser -> forward(PersonInfoActivity::class.java)
            R.id.layProject -> forward(ProjectInfoActivity::class.java)
            R.id.layPush -> forward(PushSettingActivity::class.java)
            R.id.laySuggest -> forward(SuggestActivity::class.java)
            R.id.layAgreement -> forward(AgreementActivity::class.java)
            R.id.layCache -> {
                CacheManager.clearAllCache(requireContext())
                // The size is re-read after clearing so that the row shows the emptied cache at
                // once.
                showCacheSize()
            }
        }
    }

    private fun showCacheSize() {
        // requireContext throws when the fragment is detached, so this is called only from
        // onViewCreated, onHiddenChanged and onClick.
        tvCacheSize.text = CacheManager.getTotalCacheSize(requireContext())
    }
}
