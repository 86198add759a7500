package com.brivitor.earthquakewarning.views.dialog.adapter;

import android.view.View;

/** A tap on the row at position of a SimpleItemAdapter. */
public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
