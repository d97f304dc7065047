/*
 * Declares a single callback, onDismissDialog, which hands back a nullable string value.
 */
package com.jaltelio.common_library.interfaces

interface DismissListener{
    fun onDismissDialog(value:String?)
}
