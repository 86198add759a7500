/*
 * Draws one permission row in the settings list: its label, a visible icon, and a status text that
 * opens the permission's settings. Grant state is checked only when item.canBeCheck() is true, and
 * any other item is always shown as not granted. A granted row gets a green granted label, and any
 * other row gets a grey quick-setup label. Both kinds call gotoSetting when tapped and catch any
 * exception from it, so a failed settings launch only prints a stack trace. Text, colour and
 * listener are all set again on every bind, so a recycled holder keeps nothing from its earlier
 * item.
 */
package com.brivitor.earthquakewarning.activities.setting

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.utils.Permission

import me.drakeet.multitype.ItemViewBinder

class PermissionItemViewBinder : ItemViewBinder<Permission, RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerView.ViewHolder {
        return ViewHolder(
            inflater.inflate(R.layout.item_select, parent, false)
        )
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        item: Permission
    ) {
        // The icon is set visible on every bind, whatever the grant state.
        holder.itemView.also { view ->
            view.findViewById<TextView>(R.id.itemSelect_tvTitle).text = item.label()
            view.findViewById<ImageView>(R.id.itemSelect_iv).visibility = View.VISIBLE
            // For example, an item whose canBeCheck() is false gets the quick-setup label even if
            // the permission is in fact granted.
            val isGranted: Boolean = if (item.canBeCheck()) {
                item.checkGranted(view.context)
            } else {
                false
            }
            // Both branches set text, colour and listener, because holders are reused and would
            // otherwise keep another row's status.
            if (isGranted) {
                view.findViewById<TextView>(R.id.itemSelect_tvContent).text = "已授权"
                view.findViewById<TextView>(R.id.itemSelect_tvContent)
                    .setTextColor(Color.parseColor("#4CBFAF"))
                view.findViewById<TextView>(R.id.itemSelect_tvContent)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            try {
                                // The holder's context is read at click time, so the call uses the
                                // row's current context.
                                item.gotoSetting(holder.itemView.context)

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
            } else {
                view.findViewById<TextView>(R.id.itemSelect_tvContent).text = "快速设置"
                view.findViewById<TextView>(R.id.itemSelect_tvContent)
                    .setTextColor(Color.parseColor("#737373"))
                view.findViewById<TextView>(R.id.itemSelect_tvContent)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            try {
                                item.gotoSetting(holder.itemView.context)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
            }
        }
    }
}
