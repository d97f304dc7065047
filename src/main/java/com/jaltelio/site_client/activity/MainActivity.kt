/*
 * Hosts the bottom tab bar and its fragments, and keeps the unread badges in step with the server.
 * onCreate builds the tabs, recovers fragments by tag, reopens the saved tab and fetches the
 * unread counts. Only a fresh start shows the update dialog and follows a tapped notification.
 * EventBus events either refetch the counts or raise the alarm dot, and both paths end in
 * HomeFragment.refreshBadges. The activity registers with EventBus in onCreate and unregisters in
 * onDestroy.
 */
package com.jaltelio.site_client.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.site_client.R
import com.jaltelio.site_client.fragment.HomeFragment
import com.jaltelio.site_client.fragment.MonitorFragment
import com.jaltelio.site_client.fragment.SettingFragment
import com.jaltelio.site_client.model.event.AlarmMessageEvent
import com.jaltelio.site_client.model.event.UnReadMessageEvent
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import com.jaltelio.site_client.view.BottomBarTab

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Main screen: home (0), monitor (1) and settings (2) tabs. Each fragment is added once, on its
 * first selection, and afterwards only shown or hidden, so MonitorFragment gets onHiddenChanged;
 * DataServer.currentIndex always holds the selected tab.
 */
class MainActivity : BaseActivity() {

    /**
     * One tab view per index, in the same order as fragments and TAGS.
     */
    private val tabs = ArrayList<BottomBarTab>()
    /**
     * An entry stays null until its tab is first shown or a restored fragment is found for it.
     */
    private val fragments = arrayOfNulls<Fragment>(3)
    /**
     * The selected index, saved under KEY_INDEX so that re-creation reopens the same tab.
     */
    private var selected = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)

        // The tabs must exist before showTab runs, because it marks tabs[i] as selected.
        initTabs()
        // Fragments restored by the FragmentManager after a re-creation are found by their tags.
        for (i in fragments.indices) {
            fragments[i] = supportFragmentManager.findFragmentByTag(TAGS[i])
        }
        // With no saved state this opens home (0); after a rotation it reopens the index written
        // in onSaveInstanceState.
        showTab(savedInstanceState?.getInt(KEY_INDEX) ?: 0)

        getUnreadCount()
        // Runs only on a fresh start, so a re-creation neither shows the update dialog again nor
        // reopens the notification's screen.
        if (savedInstanceState == null) {
            showUpdate()
            openNotification(intent)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_INDEX, selected)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun initTabs() {
        val icons = intArrayOf(R.mipmap.icon_home, R.mipmap.icon_monitor, R.mipmap.icon_setup)
        val titles = arrayOf("首页", "监控", "设置")
        for (i in icons.indices) {
            val tab = BottomBarTab(this, icons[i], titles[i])
            tab.setTabPosition(i)
            // Each loop pass captures its own i, so each tab opens its own index.
            tab.setOnClickListener { showTab(i) }
            // A width of 0 with weight 1 splits the bar equally among the tabs.
            layTabs.addView(
                tab, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            )
            tabs.add(tab)
        }
    }

    private fun showTab(index: Int) {
        selected = index
        // Written before the transaction runs, so MonitorFragment.onResume/onHiddenChanged see it.
        DataServer.currentIndex = index
        val transaction = supportFragmentManager.beginTransaction()
        for (i in fragments.indices) {
            val fragment = fragments[i]
            // Only the chosen fragment is added or shown, and every other existing one is hidden.
            // At most one is visible, and hidden fragments keep their state.
            if (i == index) {
                if (fragment == null) {
                    val created = createFragment(i)
                    fragments[i] = created
                    transaction.add(R.id.flContainer, created, TAGS[i])
                } else {
                    transaction.show(fragment)
                }
            } else if (fragment != null) {
                transaction.hide(fragment)
            }
            tabs[i].isSelected = i == index
        }
        // commit is scheduled, so the fragment change is applied after this method returns.
        transaction.commit()
    }

    /**
     * Index 2, and any other value, gives SettingFragment.
     */
    private fun createFragment(index: Int): Fragment = when (index) {
        0 -> HomeFragment()
        1 -> MonitorFragment()
        else -> SettingFragment()
    }

    /** The update found by SplashActivity; confirming opens the download address. */
    private fun showUpdate() {
        if (!DataServer.mNeedUpdate) return
        DialogUtil.showUpdateDialog(this, DataServer.mUpdateContent, "立即更新") {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DataServer.mUpdateUrl)))
        }
    }

    /**
     * A tapped notification (push/MyReceiver) carries title, content, key_type and params; the
     * type picks the screen the way MessageListActivity does for messages.
     */
    private fun openNotification(intent: Intent?) {
        // A missing params becomes an empty string; an unknown or missing key_type opens nothing.
        val params = intent?.getStringExtra("params") ?: ""
        when (intent?.getStringExtra("key_type")) {
            "25" -> startActivity(
                Intent(this, OrderDetailActivity::class.java).putExtra("orderNo", params)
            )
            "26" -> startActivity(
                Intent(this, TaskDetailActivity::class.java).putExtra("taskNo", params)
            )
            "27" -> forward(NoticeListActivity::class.java)
            "1", "3", "4", "8" -> {
                // Opening the alarms screen clears the alarm dot, as from the home entry.
                DataServer.mUnReadAlarmMessage = false
                refreshHome()
                forward(AlarmActivity::class.java)
            }
        }
    }

    private fun getUnreadCount() {
        addDisposables(RetrofitManager.apiOrderHelper.getMsgUnreadCount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ model ->
                if (model.code == 1) {
                    DataServer.mUnReadMessageCount = model.data.messageCount
                    DataServer.mUnReadNoticeCount = model.data.noticeCount
                }
                // This runs on every response, so a code other than 1 still redraws the badges
                // from the stored counts. A network error skips it.
                showUnreadCount()
            }, { it.printStackTrace() }))
    }

    private fun showUnreadCount() {
        // The home tab shows messages plus notices, for example 3 + 2 = 5.
        tabs[0].setUnreadCount(DataServer.mUnReadMessageCount + DataServer.mUnReadNoticeCount)
        refreshHome()
    }

    /**
     * as? yields null while the home fragment has not been created yet, and then nothing happens.
     */
    private fun refreshHome() {
        (fragments[0] as? HomeFragment)?.refreshBadges()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUnReadMessage(event: UnReadMessageEvent) {
        // Refetches both counts from the server; nothing in the event is read.
        getUnreadCount()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAlarmMessage(event: AlarmMessageEvent) {
        // The dot is set here and cleared when the alarm screen is opened.
        DataServer.mUnReadAlarmMessage = true
        refreshHome()
    }

    companion object {
        private const val KEY_INDEX = "index"
        /**
         * Fragment tags by tab index. The findFragmentByTag lookup in onCreate relies on them
         * matching the tags used in showTab.
         */
        private val TAGS = arrayOf("home", "monitor", "setting")
    }
}
