package com.brivitor.earthquakewarning.utils

import android.content.Context
import android.net.Uri
import java.io.File

object FileUtil {
    /**
     * Copies what the content:// or file:// Uri points at into file, making its folder if needed.
     * Returns file, or null when the Uri could not be read (the error is logged).
     */
    fun uriToFile(file: File, uri: Uri, context: Context): File? = try {
        file.parentFile?.mkdirs()
        val input = context.contentResolver.openInputStream(uri)
        if (input == null) null else {
            input.use { i -> file.outputStream().use { i.copyTo(it) } }
            file
        }
    } catch (e: Exception) {
        Logger.e("uriToFile $uri: $e")
        null
    }
}
