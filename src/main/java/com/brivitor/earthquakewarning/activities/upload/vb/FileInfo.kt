/*
 * Mutable data holder pairing a file name, content type and URL string.
 */
package com.brivitor.earthquakewarning.activities.upload.vb

data class FileInfo(var fileName: String, var contentType: String, var url: String)
