/*
 * Pairs a version string with an Int code; checkVersion responses decode into it.
 */
package com.brivitor.earthquakewarning.event

data class VersionInfo(var version: String, var code: Int)
