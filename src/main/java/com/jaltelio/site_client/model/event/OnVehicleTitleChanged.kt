/*
 * Event carrying one mutable title string; as a plain class, instances compare by identity.
 */
package com.jaltelio.site_client.model.event

class OnVehicleTitleChanged(var title: String)
