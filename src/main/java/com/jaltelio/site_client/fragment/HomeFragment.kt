/*
 * Home tab that loads two banners from the server and sends entry taps to feature screens.
 * onViewCreated gives both banners empty adapters tied to the view lifecycle, wires the eight
 * entries and draws the badges from DataServer. It then requests each banner list for the user's
 * enterprise. Replies are registered through addDisposables and touch views only on the main
 * thread. Opening the alarm entry clears the shared alarm flag first, just as MainActivity does
 * for alarm notifications.
 */
package com.jaltelio.site_client.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.AlarmActivity
import com.jaltelio.site_client.activity.BannerDetailActivity
import com.jaltelio.site_client.activity.CaptureActivity
import com.jaltelio.site_client.activity.MessageListActivity
import com.jaltelio.site_client.activity.NoticeListActivity
import com.jaltelio.site_client.activity.OrderActivity
import com.jaltelio.site_client.activity.PlaceOrderActivity
import com.jaltelio.site_client.activity.TaskActivity
import com.jaltelio.site_client.adapter.ImageAdapter
import com.jaltelio.site_client.model.response.BannerData
import com.jaltelio.site_client.model.response.BannerModel
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.listener.OnBannerListener

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Home tab: the main and the smaller banner, and one entry per feature. The message and notice
 * entries show DataServer's unread counts and the alarm entry a dot while
 * DataServer.mUnReadAlarmMessage is set; MainActivity calls refreshBadges when these change.
 */
class HomeFragment : BaseFragment(), View.OnClickListener {

    /**
     * Set in onViewCreated; reading them earlier throws.
     */
    private lateinit var banner: Banner<BannerData, ImageAdapter>
    private lateinit var subBanner: Banner<BannerData, ImageAdapter>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        banner = view.findViewById(R.id.banner)
        subBanner = view.findViewById(R.id.subBanner)
        initBanner(banner)
        initBanner(subBanner)
        // Only the main banner gets a dot indicator; the smaller one has none.
        banner.setIndicator(CircleIndicator(requireContext()))

        intArrayOf(
            R.id.layPlaceOrder, R.id.layAllOrder, R.id.layCheckOrder, R.id.layTask,
            R.id.layScan, R.id.layAlarm, R.id.layNotice, R.id.layMessage
        ).forEach { view.findViewById<View>(it).setOnClickListener(this) }

        // Draws the counts already held in DataServer; MainActivity calls this again when its
        // count request returns.
        refreshBadges()
        getBanners(RetrofitManager.apiOrderHelper.getBanners(DataServer.mUserEnterpriseId), banner)
        getBanners(RetrofitManager.apiOrderHelper.getSubBanners(DataServer.mUserEnterpriseId), subBanner)
    }

    private fun initBanner(bannerView: Banner<BannerData, ImageAdapter>) {
        // An empty adapter lets the banner exist before any data arrives, and setDatas fills it
        // later.
        bannerView.setAdapter(ImageAdapter(ArrayList()))
        // Tying the banner to viewLifecycleOwner makes it start and stop its looping together with
        // the fragment's view.
        bannerView.addBannerLifecycleObserver(viewLifecycleOwner)
        bannerView.setOnBannerListener(OnBannerListener<BannerData> { data, _ ->
            // jumpType 0 is a URL; 1 (an internal page) names no page, so it opens nothing.
            if (data.jumpType == 0) {
                startActivity(Intent(context, BannerDetailActivity::class.java).apply {
                    putExtra("title", data.title)
                    putExtra("url", data.bannerJumpUrl)
                })
            }
        })
    }

    /**
     * Used for both banners. An error, or a reply with a code other than 1, leaves the banner as
     * it was.
     */
    private fun getBanners(request: Observable<BannerModel>, bannerView: Banner<BannerData, ImageAdapter>) {
        addDisposables(request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ model ->
                if (model.code == 1) {
                    // A null list counts as empty, which hides that banner instead of leaving a
                    // blank area.
                    val list = model.list.orEmpty()
                    bannerView.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
                    bannerView.setDatas(list)
                }
            }, { it.printStackTrace() }))
    }

    /** Shows the stored unread counts and the alarm dot; does nothing before the view exists. */
    fun refreshBadges() {
        // view is also null after onDestroyView, so calls from MainActivity at that point do
        // nothing as well.
        val root = view ?: return
        showCount(root.findViewById(R.id.tvMessageCount), DataServer.mUnReadMessageCount)
        showCount(root.findViewById(R.id.tvNoticeCount), DataServer.mUnReadNoticeCount)
        root.findViewById<View>(R.id.viewAlarmDot).visibility =
            if (DataServer.mUnReadAlarmMessage) View.VISIBLE else View.GONE
    }

    private fun showCount(badge: TextView, count: Int) {
        // A count above 99 shows "99+" (150 becomes "99+"), and 0 or less hides the badge.
        badge.text = if (count > 99) "99+" else count.toString()
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.layPlaceOrder -> forward(PlaceOrderActivity::class.java)
            R.id.layAllOrder -> openOrders("")
            R.id.layCheckOrder -> openOrders("0")
            R.id.layTask -> forward(TaskActivity::class.java)
            R.id.layScan -> forward(CaptureActivity::class.java)
            R.id.layAlarm -> {
                // Cleared before leaving, so the dot is already gone when the user comes back.
                DataServer.mUnReadAlarmMessage = false
                refreshBadges()
                forward(AlarmActivity::class.java)
            }
            R.id.layNotice -> forward(NoticeListActivity::class.java)
            R.id.layMessage -> forward(MessageListActivity::class.java)
        }
    }

    /** OrderActivity needs "state": empty lists all orders, "0" those waiting for review. */
    private fun openOrders(state: String) {
        startActivity(Intent(context, OrderActivity::class.java).putExtra("state", state))
    }
}
