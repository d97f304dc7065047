/*
 * Mutable data class that pairs an integer tag with a string value.
 */
package com.jaltelio.common_library.model

data class OptionModel(var tag:Int,var value:String)
