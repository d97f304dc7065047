package com.jaltelio.site_client.network

class ExceptionHandler {
    companion object {
        /**
         * Listed codes get fixed user-facing text; any other code returns the server's msg
         * unchanged.
         */
        fun handleException(code:Int, msg:String):String{
            return when(code){
                400 -> "业务操作失败，请联系管理员"
                400000 -> "业务操作失败，请联系管理员"
                400001 -> "业务操作失败，请联系管理员"
                400102 -> "业务操作失败，请联系管理员"
                400103 -> "业务操作失败，请联系管理员"
                400104 -> "业务操作失败，请联系管理员"
                400495 -> "当前企业信息正在审核中，暂不可下单"
                400496 -> "该功能已被停用，请联系企业相关人员"
                else -> msg
            }
        }
    }
}
