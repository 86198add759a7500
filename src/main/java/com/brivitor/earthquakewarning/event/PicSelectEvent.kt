/*
 * Wraps one mutable Int position in a data class with value equality.
 */
package com.brivitor.earthquakewarning.event

data class PicSelectEvent(var position: Int)
