/*
 * Holds one mutable Int position; being a data class gives it value equality and copy.
 */
package com.brivitor.earthquakewarning.event

data class ChangeTabEvent(var position: Int)
