/*
 * Event wrapping one OrderModel, exposed through the read-only card property.
 */
package com.jaltelio.site_client.model.event

import com.jaltelio.site_client.model.OrderModel

class CreditCardCreatedEvent(val card: OrderModel)
