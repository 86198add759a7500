/*
 * Binds a Pic to an item_pic2 row like PicViewBinder, but taps work differently. Tapping an empty
 * slot opens a dialog. Its camera choice posts the Pic on RxBus, and its album choice posts an
 * EventSAFRequest. Taps on a filled slot do nothing. Delete posts a PicSelectEvent with the
 * adapter position, and the dialog is dismissed before either choice posts its event.
 */
package com.brivitor.earthquakewarning.activities.upload.vb

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.event.PicSelectEvent
import com.brivitor.library.imageloader.ImageLoader
import com.brivitor.library.utils.RxBus
import me.drakeet.multitype.ItemViewBinder

class PicViewBinder2 : ItemViewBinder<Pic, PicViewBinder2.ViewHolder>() {


    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.item_pic2, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: Pic) {
        holder.setIsRecyclable(false)
        holder.itemView.findViewById<ImageView>(R.id.btn_del).setOnClickListener {
            RxBus.getInstance().post(PicSelectEvent(holder.adapterPosition))
        }
        holder.itemView.setOnClickListener {
            // Filled rows fall through this check, so tapping a loaded picture has no effect.
            if (item.path.isNullOrBlank()) {
                val promptView =
                    LayoutInflater.from(it.context).inflate(R.layout.dialog_pick_image_prompt, null)
                val promptDialog =
                    AlertDialog.Builder(it.context).setView(promptView).create()
                // 点击空白处取消
                promptDialog.setCanceledOnTouchOutside(true)
                promptView.findViewById<TextView>(R.id.media_camera).setOnClickListener {
                    promptDialog.dismiss()
                    RxBus.getInstance().post(item)
                }
                promptView.findViewById<TextView>(R.id.media_album).setOnClickListener {
                    promptDialog.dismiss()
                    // The album request carries no item, so the subscriber learns only that a
                    // picker is wanted.
                    RxBus.getInstance().post(EventSAFRequest())
                }
                promptDialog.show()
            }


        }
        // Empty slots show the pick icon as a background and hide delete, while filled slots load
        // the path into iv_pic.
        if (item.path.isNullOrBlank()) {
            holder.itemView.findViewById<ImageView>(R.id.iv_pic)
                .setBackgroundResource(R.drawable.ic_pick_pic)
            holder.itemView.findViewById<ImageView>(R.id.btn_del).visibility = View.GONE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.btn_del).visibility = View.VISIBLE
            ImageLoader.getInstance().display(
                item.path!!,
                holder.itemView.findViewById<ImageView>(R.id.iv_pic)
            )
        }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
