/*
 * Enum with one constant, so UPDATE is the only value it can hold.
 */
package com.jaltelio.site_client.model.event

enum class OnUpdatePhotosCheckbox {
    UPDATE
}
