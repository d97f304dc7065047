/*
 * Holds the app's fixed endpoints, messages and permission request codes, and exposes session,
 * site, location, update, alarm-switch, unread-count and privacy values as properties delegated to
 * SPUtils. Each read or write of those properties goes through its SPUtils instance under the
 * quoted key. Two list functions give order-state labels and matching filter ids, paired by
 * position. clearData resets the store through SPUtils but writes a chosen set of values back
 * afterwards.
 */
package com.jaltelio.site_client.utils

object DataServer {
    const val BASE_URL = "https://entapp.example/"
    const val BASE_URL_ORDER = "https://order.example/"
    const val BASE_URL_AGREEMENT = "https://apk.example/agreement/privacy.html"
    const val ERROR_MESSAGE = "业务操作失败，请联系管理员"
    /** Shown when a request gets no answer: no network, a timeout or a server error. */
    const val NETWORK_ERROR = "网络请求失败，请稍后重试"
    /**
     * The three request codes differ, so a permission result can be matched to the request that
     * raised it.
     */
    const val ACCESS_FINE_LOCATION_CODE = 1001
    const val ACCESS_CAMERA_CODE = 1002
    const val ACCESS_RECORD_AUDIO = 1003
    const val ORDER_MESSAGE = "您有一个待处理订单"
    /**
     * Each delegate gets a key and an initial value whose type matches the property.
     */
    var mUserToken: String by SPUtils("USER_TOKEN", "")
    var mUserAccount: String by SPUtils("user_account", "")


    var mUserEnterpriseId: Int by SPUtils("user_enterprise_id", 0)
    var mUserBuildUnit: String by SPUtils("user_build_unit", "")
    var mUserEnterpriseName: String  by SPUtils("user_enterprise_name", "")
    var mUserSiteAddress: String  by SPUtils("user_site_address", "")
    var mUserSiteId: Int by SPUtils("user_site_id", 0)
    var mUserSiteName: String by SPUtils("user_site_name", "")

    var mUserId: Int  by SPUtils("user_operation_id", 0)
    var mUserNickName: String by SPUtils("user_operation_name", "")
    var mUserPhone: String by SPUtils("user_operation_phone", "")

    var currentIndex: Int by SPUtils("current_index", 0)

    /**
     * Both coordinates are Strings, so callers must parse them before any numeric use.
     */
    var mUserLat: String by SPUtils("company_lat", "34.7566100641")
    var mUserLon: String by SPUtils("company_lon", "113.64964385")

    var mNeedUpdate: Boolean by SPUtils("is_update", false)
    var mUpdateUrl: String  by SPUtils("update_url", "")
    var mUpdateContent: String  by SPUtils("update_content", "")

    var mSwitchSprinkling: Boolean  by SPUtils("switch_sprinkling", true)
    var mSwitchIllegalUnloading: Boolean  by SPUtils("switch_illegal_unloading", true)
    var mSwitchDeviate: Boolean  by SPUtils("switch_deviate", true)
    var mSwitchOverSpeed: Boolean  by SPUtils("switch_overSpeed", true)
    var mSwitchMessage: Boolean  by SPUtils("switch_message", true)

    var mUnReadMessageCount: Int  by SPUtils("un_read_message_count", 0)
    var mUnReadNoticeCount: Int  by SPUtils("un_read_notice_count", 0)

    var mUnReadAlarmMessage: Boolean by SPUtils("un_read_alarm_message", false)
    var mReadPrivacyAgreement: Boolean by SPUtils("read_privacy_agreement", false)
    var mAgreePrivacyAgreement: Boolean by SPUtils("agree_privacy_agreement", false)

    /**
     * A new list is built on each call; the label at index i goes with getOrderStateIds()[i], so
     * index 0 pairs with the empty id and index 1 with "0".
     */
    fun getOrderStateList(): List<String> {
        val orderList = ArrayList<String>()
        orderList.add("全部订单")
        orderList.add("待审核")
        orderList.add("计划安排中")
        orderList.add("实验室配比中")
        orderList.add("调度中")
        orderList.add("已完成")
        orderList.add("已关闭")
        return orderList
    }

    /**
     * Returns a fresh mutable ArrayList each time, so a caller's changes do not affect later
     * calls.
     */
    fun getOrderStateIds(): ArrayList<String> {
        val idList = ArrayList<String>()
        idList.add("")
        idList.add("0")
        idList.add("1")
        idList.add("2")
        idList.add("3")
        idList.add("4")
        idList.add("5")
        return idList
    }

    // Clears all preferences but keeps the account, the switches and the privacy flags
    fun clearData() {
        // These values must be read before clearPreference runs; they are then written back
        // through the same delegates.
        val userName = mUserAccount
        val sprinkling =   mSwitchSprinkling
        val unloading =  mSwitchIllegalUnloading
        val deviate =   mSwitchDeviate
        val overSpeed =  mSwitchOverSpeed
        val message =   mSwitchMessage
        val isPrivacy = mReadPrivacyAgreement
        val isAgreePrivacy = mAgreePrivacyAgreement
        // Values not written back below, such as the token and the unread counts, are not restored
        // here.
        SPUtils.clearPreference()
        mUserAccount = userName
        mSwitchSprinkling = sprinkling
        mSwitchIllegalUnloading = unloading
        mSwitchDeviate = deviate
        mSwitchOverSpeed = overSpeed
        mSwitchMessage = message
        mReadPrivacyAgreement = isPrivacy
        mAgreePrivacyAgreement = isAgreePrivacy
    }
}
