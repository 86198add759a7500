/*
 * Shows a bottom-anchored, full-width list dialog of text labels with a cancel control. Labels
 * from the constructor feed both the RecyclerView adapter and the click handler, so a clicked
 * position maps back to the same array. Tapping a row passes its index and label to the optional
 * callback and then dismisses the dialog, while cancel or an outside touch only dismisses it. The
 * title is read in `onCreate`, so `setTitle` must be called before the dialog is first shown.
 */
package com.brivitor.earthquakewarning.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ConvertUtils;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.views.dialog.adapter.OnItemClickListener;
import com.brivitor.earthquakewarning.views.dialog.adapter.OnItemSelectedCallback;
import com.brivitor.earthquakewarning.views.dialog.adapter.SimpleItemAdapter;

public class AlertRectDialog extends Dialog implements View.OnClickListener, OnItemClickListener {

    private RecyclerView mRecycler;
    private final String[] labels;
    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    private OnItemSelectedCallback onItemSelectedCallback;

    public AlertRectDialog(Context context, String... labels) {
        super(context, R.style.ActionSheetDialogStyleTranslate);
        // A null varargs array becomes an empty one, so the adapter and length checks never see
        // null.
        this.labels = labels != null ? labels : new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_for_ios_alert_rect);
        mRecycler = findViewById(R.id.recycler);
        findViewById(R.id.cancel).setOnClickListener(this);
        TextView titleV = findViewById(R.id.title);
        // With no title, both the title view and its separator line are hidden.
        if (TextUtils.isEmpty(title)) {
            titleV.setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
        } else titleV.setText(title);
        setCancelable(true);
        setCanceledOnTouchOutside(true);// 外部点击取消

        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        Adapter adapter = new Adapter(labels);
        mRecycler.setAdapter(adapter);
        // The adapter reports row clicks to `onItemClick` below.
        adapter.setOnItemClickListener(this);

        ViewGroup.LayoutParams params = mRecycler.getLayoutParams();

        // Ten or more labels cap the list at 360 dp so it scrolls; nine or fewer let it size to
        // its content.
        if (labels.length > 9) {
            params.height = ConvertUtils.dp2px(360);
        } else params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        mRecycler.setLayoutParams(params);
    }

    @Override
    public void show() {
        // The window attributes are changed after super.show(), so the bottom gravity and full
        // width apply to the window that is now showing.
        super.show();
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    private static class Adapter extends SimpleItemAdapter {

        private final String[] labels;

        Adapter(String[] labels) {
            super(R.layout.item_dialog_for_ios);
            this.labels = labels;
        }

        @Override
        public void onBindViewHolder(SimpleItemAdapter.ViewHolder holder, int position) {
            TextView item = (TextView) holder.getViewAs(R.id.text);
            item.setBackgroundResource(R.drawable.sel_item_press_default);
            // Colour and background are set on every bind because recycled rows may carry state
            // from an earlier row.
            item.setTextColor(item.getContext().getResources().getColor(R.color.text_black));
            item.setText(labels[position]);
        }

        @Override
        public int getItemCount() {
            return labels.length;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (onItemSelectedCallback != null) {
            // `position` indexes the same `labels` array the adapter displays, so the callback
            // gets the label shown on the tapped row.
            onItemSelectedCallback.onItemSelected(position, labels[position]);
        }
        // The dialog dismisses even when no callback is set.
        dismiss();
    }

    public OnItemSelectedCallback getOnItemSelectedCallback() {
        return onItemSelectedCallback;
    }

    public void setOnItemSelectedCallback(OnItemSelectedCallback onItemSelectedCallback) {
        this.onItemSelectedCallback = onItemSelectedCallback;
    }
}
