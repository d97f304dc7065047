/*
 * Event carrying one read-only phone string, compared by identity.
 */
package com.jaltelio.site_client.model.event

class SignInPhoneUpdatedEvent(val phone: String)
