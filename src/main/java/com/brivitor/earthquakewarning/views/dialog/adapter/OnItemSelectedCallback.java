package com.brivitor.earthquakewarning.views.dialog.adapter;

/** The label a list dialog's user chose, with its index. */
public interface OnItemSelectedCallback {
    void onItemSelected(int position, String text);
}
