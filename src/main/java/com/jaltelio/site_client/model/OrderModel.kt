/*
 * Immutable data holder for a single string id, with value-based equality.
 */
package com.jaltelio.site_client.model

data class OrderModel(
    val id: String
)
