/*
 * Event carrying one read-only integer userId, compared by identity.
 */
package com.jaltelio.site_client.model.event

class RefreshUserEvent(val userId: Int)
