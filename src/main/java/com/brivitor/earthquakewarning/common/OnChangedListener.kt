/*
 * Callback with one method that receives a changed value of any type, possibly null.
 */
package com.brivitor.earthquakewarning.common

interface OnChangedListener {
    fun onChange(any: Any?)
}
