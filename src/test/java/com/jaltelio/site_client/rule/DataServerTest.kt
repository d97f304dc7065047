/*
 * Checks that DataServer.clearData resets the session fields but leaves the account name, the five
 * alert switches and the two privacy flags as they were set.
 */
package com.jaltelio.site_client.rule

import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.utils.DataServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DataServerTest : AppTest() {

    @Test
    fun clearDataKeepsAccountSwitchesAndPrivacyFlagsOnly() {
        with(DataServer) {
            // Every field is first moved away from its reset value, so each assert shows whether
            // clearData touched it.
            mUserToken = "t"; mUserAccount = "gongdi01"; mUserId = 3001; mUserNickName = "李明"
            mUserPhone = "1"; mUserSiteId = 2001; mUserEnterpriseId = 101; mUserLat = "1.0"
            mNeedUpdate = true; mUnReadMessageCount = 3; mUnReadAlarmMessage = true; currentIndex = 2
            mSwitchSprinkling = false; mSwitchIllegalUnloading = false; mSwitchDeviate = false
            mSwitchOverSpeed = false; mSwitchMessage = false
            mReadPrivacyAgreement = true; mAgreePrivacyAgreement = true
            clearData()
            assertEquals("gongdi01", mUserAccount)
            // The switches were set to false, so false here means they were kept as set.
            assertFalse(mSwitchSprinkling || mSwitchIllegalUnloading || mSwitchDeviate || mSwitchOverSpeed || mSwitchMessage)
            assertTrue(mReadPrivacyAgreement && mAgreePrivacyAgreement)

            assertEquals("", mUserToken)
            assertEquals(0, mUserId + mUserSiteId + mUserEnterpriseId + mUnReadMessageCount + currentIndex)
            assertEquals("", mUserNickName + mUserPhone)
            // The latitude goes back to a fixed default rather than to an empty string.
            assertEquals("34.7566100641", mUserLat)
            assertFalse(mNeedUpdate || mUnReadAlarmMessage)
        }
    }
}
