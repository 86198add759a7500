/*
 * Binds a Pic to an item_pic row in a multitype RecyclerView list, showing either an add-picture
 * placeholder or the loaded image. Taps go out over RxBus rather than being handled here: a row
 * tap posts the Pic itself, and a delete tap posts a PicSelectEvent with the row's position, so
 * the subscribing screen decides what follows.
 */
package com.brivitor.earthquakewarning.activities.upload.vb

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.event.PicSelectEvent
import com.brivitor.library.imageloader.ImageLoader
import com.brivitor.library.utils.RxBus
import me.drakeet.multitype.ItemViewBinder

class PicViewBinder : ItemViewBinder<Pic, PicViewBinder.ViewHolder>() {


    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.item_pic, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: Pic) {
        // Keeping the holder out of the recycle pool stops one item's placeholder background and
        // listeners from carrying over to another item.
        holder.setIsRecyclable(false)
        holder.itemView.findViewById<ImageView>(R.id.btn_del).setOnClickListener {
            // The position is read when the click happens, not at bind time, so it matches the
            // row's current place; it can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed.
            RxBus.getInstance().post(PicSelectEvent(holder.adapterPosition))
        }
        holder.itemView.setOnClickListener {
            RxBus.getInstance().post(item)
        }
        // A null or blank path marks the add slot, so delete is hidden because there is nothing to
        // remove.
        if (item.path.isNullOrBlank()) {
            holder.itemView.findViewById<ImageView>(R.id.iv_pic).setBackgroundResource(R.mipmap.icon_add_pic)
            holder.itemView.findViewById<ImageView>(R.id.btn_del).visibility = View.GONE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.btn_del).visibility = View.VISIBLE
            // The blank check above ensures path is non-null here.
            ImageLoader.getInstance().display(
                item.path!!,
                holder.itemView.findViewById<ImageView>(R.id.iv_pic)
            )
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
