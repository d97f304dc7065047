/*
 * Turns a server error code into user-facing text. Six codes collapse to DataServer.ERROR_MESSAGE,
 * two get fixed messages, and any other code returns msg unchanged.
 */
package com.jaltelio.site_client.network

import com.jaltelio.site_client.utils.DataServer

class ExceptionHandler {
    companion object {
        fun handleException(code:Int, msg:String):String{
            return when(code){
                400 -> DataServer.ERROR_MESSAGE
                400000 -> DataServer.ERROR_MESSAGE
                400001 -> DataServer.ERROR_MESSAGE
                400102 -> DataServer.ERROR_MESSAGE
                400103 -> DataServer.ERROR_MESSAGE
                400104 -> DataServer.ERROR_MESSAGE
                400495 -> "当前企业信息正在审核中，暂不可下单"
                400496 -> "该功能已被停用，请联系企业相关人员"
                else -> msg
            }
        }
    }
}
