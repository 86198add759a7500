package com.brivitor.earthquakewarning.utils.upload

/** A file to upload: the name it is sent under and its path on the device. */
data class FileData(val name: String, val path: String)
