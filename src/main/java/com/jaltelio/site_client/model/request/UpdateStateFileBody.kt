/*
 * Holds state-update fields plus a transport document URL and reason; only those two may be null.
 */
package com.jaltelio.site_client.model.request

data class UpdateStateFileBody(
    var id: String,
    var vehicleId: String,
    var orderNo: String,
    var taskNo: String,
    var operId: Int,
    var transportDocumentUrl: String?,
    var state: Int,
    var reason: String?,
)
