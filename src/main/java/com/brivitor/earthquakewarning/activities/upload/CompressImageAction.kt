package com.brivitor.earthquakewarning.activities.upload

import androidx.appcompat.app.AppCompatActivity
import com.brivitor.earthquakewarning.activities.upload.vb.Pic
import com.brivitor.earthquakewarning.utils.BitmapUtils
import com.brivitor.earthquakewarning.utils.Logger
import com.brivitor.earthquakewarning.utils.Utils
import java.io.File

internal class CompressImageAction (private val presenter: UploadPresenter, private val file: File) : () -> Unit {
    override fun invoke() {
        var degree = BitmapUtils.readPictureDegree(file.absolutePath)
        Logger.d("degree:$degree")

        // Rotate before compressing, because compression writes back over the same path and its
        // output should already be upright. A degree of 0 skips the rotation.
        if(degree!=0) {
            BitmapUtils.rotaingImageView(degree, file.absolutePath)
        }

        Utils.compressPicture(file.absolutePath, file.absolutePath)

        ((presenter.mView.context() as AppCompatActivity)).runOnUiThread {
            // runOnUiThread lets this action run on any thread, since the list the adapter reads
            // must be changed and refreshed on the main thread.
            // The newest picture goes first. Trimming from the tail keeps at most itemLimit entries,
            // so the oldest ones are dropped.
            presenter.items.add(0, Pic(file.absolutePath))
            while (presenter.items.size>presenter.itemLimit) {
                presenter.items.removeAt(presenter.items.size-1)
            }
            presenter.adapter?.notifyDataSetChanged()
        }

    }
}
