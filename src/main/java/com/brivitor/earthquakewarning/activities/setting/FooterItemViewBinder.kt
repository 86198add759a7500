/*
 * Draws the footer row of the permission settings list, registered for Footer items. The row is
 * inflated from item_permi_setting_footer, and its help button opens WebActivity with a title
 * extra and a "url" extra that points to a bundled asset page. The Footer item carries no data, so
 * each bind only attaches the click handler.
 */
package com.brivitor.earthquakewarning.activities.setting

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.web.WebActivity

import me.drakeet.multitype.ItemViewBinder

class FooterItemViewBinder : ItemViewBinder<Footer, RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerView.ViewHolder {
        return ViewHolder(
            inflater.inflate(R.layout.item_permi_setting_footer, parent, false)
        )
    }

    /**
     * The listener is set again on every bind, which replaces the one from a recycled holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Footer) {
        holder.itemView.findViewById<TextView>(R.id.btn_help).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The row's own context starts the activity, so no fragment or activity reference
                // is kept.
                val intent = Intent(holder.itemView.context, WebActivity::class.java)
                intent.putExtra("title", "软件的系统设置（重要）")
                intent.putExtra("url", "file:///android_asset/issue/h1.html")
                holder.itemView.context.startActivity(intent)
            }
        })
    }
}
