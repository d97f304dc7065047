/*
 * Extends JPush's JCommonService without adding any behaviour.
 */
package com.jaltelio.site_client.push

import cn.jpush.android.service.JCommonService

class PushService : JCommonService()
