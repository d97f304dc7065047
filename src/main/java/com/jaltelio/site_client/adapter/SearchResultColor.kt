/*
 * Returns one fixed colour int, parsed on each call, usable wherever a () -> Int is expected.
 */
package com.jaltelio.site_client.adapter

import android.graphics.Color
import kotlin.jvm.functions.Function0

internal object SearchResultColor : Function0<Int> {

    override fun invoke(): Int {
        return Color.parseColor("#019CFF")
    }
}
