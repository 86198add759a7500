package com.brivitor.earthquakewarning.activities.upload.vb

/**
 * One cell of the photo grids. A blank path marks the add slot; isCamera says whether its tap
 * takes a photo (true) or picks one from the album, so the add slot defaults to the camera.
 */
data class Pic(var path: String? = null, var isCamera: Boolean = true)
