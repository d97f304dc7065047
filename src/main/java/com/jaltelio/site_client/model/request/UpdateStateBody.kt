/*
 * Holds state-update fields; only orderNo and type must be non-null.
 */
package com.jaltelio.site_client.model.request

data class UpdateStateBody(
    var id: String?,
    var orderNo: String,
    var taskNo: String?,
    var operId: String?,
    var vehicleId: String?,
    var state: String?,
    var type: String
)
