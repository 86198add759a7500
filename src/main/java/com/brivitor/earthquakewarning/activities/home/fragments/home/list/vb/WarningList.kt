/*
 * Data class holding one mutable name, with generated equality, hashing and copy.
 */
package com.brivitor.earthquakewarning.activities.home.fragments.home.list.vb

data class WarningList(var name: String)
