/*
 * Checks ExceptionHandler.handleException. Codes 400, 400000, 400001 and 400102 to 400104 give one
 * generic failure text, and 400495 and 400496 give their own texts. The other codes tried, 401 and
 * 400002, return the message passed in.
 */
package com.jaltelio.site_client.rule

import com.jaltelio.site_client.network.ExceptionHandler
import org.junit.Assert.assertEquals
import org.junit.Test

class ExceptionHandlerTest {

    @Test
    fun knownCodesGetFixedTextsOthersKeepTheServerMessage() {
        for (code in listOf(400, 400000, 400001, 400102, 400103, 400104)) {
            assertEquals("业务操作失败，请联系管理员", ExceptionHandler.handleException(code, "x"))
        }
        assertEquals("当前企业信息正在审核中，暂不可下单", ExceptionHandler.handleException(400495, "x"))
        assertEquals("该功能已被停用，请联系企业相关人员", ExceptionHandler.handleException(400496, "x"))
        assertEquals("登录已失效，请重新登录", ExceptionHandler.handleException(401, "登录已失效，请重新登录"))
        assertEquals("订单不存在", ExceptionHandler.handleException(400002, "订单不存在"))
    }
}
