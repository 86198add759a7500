/*
 * Holds a nullable, mutable list of strings in signautres, which starts as null.
 */
package com.brivitor.earthquakewarning.event

class SignaturesInfo {
    var signautres: List<String>? = null
}
