/*
 * Mutable holder pairing an alarm name and type string with an integer tag.
 */
package com.jaltelio.site_client.model.response

data class AlarmTypeBean(
        var name: String,
        var type: String,
        var tag: Int
) {

}
