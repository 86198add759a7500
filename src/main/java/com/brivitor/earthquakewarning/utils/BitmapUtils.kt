/*
 * Image helpers: stacking two bitmaps vertically, reading a file's EXIF rotation, and rewriting a
 * file rotated by an angle. The angle from readPictureDegree can be passed to rotaingImageView to
 * straighten a photo in place.
 */
package com.brivitor.earthquakewarning.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface

import java.io.FileOutputStream
import java.io.IOException

object BitmapUtils {
    fun addBitmaps(bm1: Bitmap, bm2: Bitmap): Bitmap {
        // Width is the wider of the two and height their sum; e.g. 100x50 over 80x30 gives 100x80,
        // with the uncovered strip left white.
        val b = Bitmap.createBitmap(Math.max(bm1.width, bm2.width), bm1.height + bm2.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(b)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bm1, 0f, 0f, null)
        // The second image starts directly below the first.
        canvas.drawBitmap(bm2, 0f, bm1.height.toFloat(), null)
        canvas.save()
        canvas.restore()
        return b
    }

    fun readPictureDegree(path: String): Int {
        var degree = 0
        try {
            val exifInterface = ExifInterface(path)
            val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            // Only the three pure rotations are mapped; every other orientation, mirrored ones
            // included, counts as 0.
            degree = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Stays 0 when the file can't be read.
        return degree
    }

    fun rotaingImageView(angle: Int, path: String): String {
        val m = Matrix()
        m.postRotate(angle.toFloat())
        try {
            val bitmap = BitmapFactory.decodeFile(path)
            // Filtering smooths the rotated pixels; the result then overwrites the source file as
            // JPEG at quality 100.
            val bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
            if (bitmap1 != null) {
                FileOutputStream(path).use { bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            }
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        // On OutOfMemoryError the file is left as it was, and the same path is still returned.
        return path
    }
}
