/*
 * Shows the reports stored for one collected event and opens a map for the event's newest report
 * when a row is tapped. onCreate reads a list index from the launching Intent and looks that entry
 * up in the CollectionItemStore singleton. It sets up the action bar title, the signature text and
 * an optional footer, then binds the item's subitems to a ListView through an ArrayAdapter whose
 * getView fills one row per report. Source 0 rows get a report number, a status icon with a dialog
 * behind it, and receive and arrival times. Other sources get a "measured by" heading instead.
 * sourceType and item are set once in onCreate and read again by the row adapter and the click
 * handler.
 */
package com.brivitor.earthquakewarning.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.CollectionItem;
import com.brivitor.earthquakewarning.domain.CollectionItemStore;
import com.brivitor.earthquakewarning.domain.CollectionSubitem;
import com.brivitor.earthquakewarning.util.Util;

import java.util.List;

/**
 * The activity is its own list click listener, so onItemClick receives taps on report rows; the
 * footer is added as non-selectable and is not clickable.
 */
public class CollectionSubitemActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {

    /**
     * Copied from item.getSource() in onCreate (0 when the source is 0, otherwise 1) and sent to
     * MapActivity as the "type" extra.
     */
    private int sourceType = 0;

    /**
     * The item is looked up once in onCreate, and every later method reads its source and subitems
     * from this reference.
     */
    private CollectionItem item;
    private int itemIndex;

    private ArrayAdapter<CollectionSubitem> adapter;

    /**
     * Caches one row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        TextView tv;
        TextView textUnderstairs;
        TextView textBottom;
        ImageView buttonStatus;
        TextView textReceiveEQTime;
        TextView textArriveEQTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subitem);
        // The caller must put a valid "position" extra; if it is missing the index is -1 and the
        // get on the next line throws.
        itemIndex = getIntent().getIntExtra("position", -1);
        item = CollectionItemStore.sharedInstance(this).getItems().get(itemIndex);
        // changeActionBarStyle reads item, so it must run after item is assigned.
        changeActionBarStyle();

        ListView list = (ListView) findViewById(R.id.list);
        
        LayoutInflater inflater = getLayoutInflater();
        // The footer is inflated with the list as parent but not attached (false), so
        // addFooterView below can attach it.
        View layout = inflater.inflate(R.layout.footer_offset, list, false);

        // 地震
        if (item.getSource() == 0) {
            sourceType = 0;
            TextView textFooter = (TextView) layout.findViewById(R.id.wave);
            // For source 0 the footer's wave text loses its compound drawables, leaving only its
            // text.
            textFooter.setCompoundDrawables(null, null, null, null);
            // The signature comes from the app preferences; if none is saved, the layout's own
            // signature text stays.
            final String signature = Util.getPref(this).getString("signature", null);
            if (signature != null) {
                ((TextView) findViewById(R.id.signature)).setText(signature);
            }
        }
        else {
            sourceType = 1;
            // Other sources use the item's own signature and fall back to a fixed default string
            // when it is null.
            String signature = item.getSignature() != null ? item.getSignature() : "中国地震台网中心";
            ((TextView) findViewById(R.id.signature)).setText(signature);
        }
        list.addFooterView(layout, null, false);

        // 仅地震源时显示页脚
        if (item.getSource() != 0) {
            // The footer is still added for every source but hidden here, so it takes no space in
            // the list.
            layout.findViewById(R.id.footer).setVisibility(View.GONE);
        }

        // Rows use R.layout.row_alert_subitem, and ArrayAdapter puts each subitem's toString into
        // R.id.details before getView overrides the other views.
        adapter = new ArrayAdapter<CollectionSubitem>(this, R.layout.row_alert_subitem, R.id.details,
                item.getSubitems()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // A null tag means the row was just inflated; a recycled row already carries its
                // holder and keeps the visibility set when it was built.
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    holder = new ViewHolder();
                    holder.tv = (TextView) view.findViewById(R.id.title);
                    holder.textUnderstairs = (TextView) view.findViewById(R.id.text_understairs);
                    holder.textBottom = (TextView) view.findViewById(R.id.text_bottom);
                    holder.buttonStatus = (ImageView) view.findViewById(R.id.button_status);
                    holder.textReceiveEQTime = (TextView) view.findViewById(R.id.text_fourth);
                    holder.textArriveEQTime = (TextView) view.findViewById(R.id.text_fifth);
                    // Non-zero sources never show the status icon, the detail string or the
                    // arrival time, so these views are hidden once per row.
                    if (item.getSource() != 0) {
                        holder.buttonStatus.setVisibility(View.GONE);
                        holder.textUnderstairs.setVisibility(View.GONE);
                        holder.textArriveEQTime.setVisibility(View.GONE);
                    }
                    view.setTag(holder);
                }

                final CollectionSubitem s = getItem(position);

                holder.textUnderstairs.setText(s.getString());
                // This text is the zero timestamp shown in UTC+8. Such a time leaves the row's text
                // empty.
                if (!s.getTimeString().equals("发震时刻:1970年01月01日 08:00:00"))
                    holder.textBottom.setText(s.getTimeString());
                else
                    holder.textBottom.setText("");
                
                if (!s.getReceiveTimeString().equals("接收时刻:1970年01月01日 08:00:00"))
                    holder.textReceiveEQTime.setText(s.getReceiveTimeString());
                else
                    holder.textReceiveEQTime.setText("");

                // 地震预警
                if (item.getSource() == 0) {
                    // Looks at the last subitem of s's own item, which is treated as the final
                    // report, so this list must not be empty.
                    List<CollectionSubitem> tmpItem = s.getItem().getSubitems();
                    CollectionSubitem tmpSubitem = tmpItem.get(tmpItem.size()-1); 
                    // 最终震级小于5.0或延迟开关未打开时，隐藏接收时刻和到达时刻
                    if (tmpSubitem.getMagnitude() < 5.0
                            || !Util.getPref(CollectionSubitemActivity.this).getBoolean("PREF_KEY_IS_OPEN_DELAY", false)) {
                        holder.textReceiveEQTime.setVisibility(View.GONE);
                        holder.textArriveEQTime.setVisibility(View.GONE);
                    }
                    // Rows are titled by report number, using the heading text format.
                    holder.tv.setText(String.format("第%d报", s.getReportNumber()));

                    // Travel time in seconds from depth and distance feeds the local warning time
                    // below.
                    float travelTime = Util.getTravelTime(s.getDepth(), s.getDistance());
                    // The cast applies to the millisecond difference, which is then divided and
                    // shifted by 10. Example: travel 20 s and receipt 15 s after the event time
                    // gives 20000 - 15000 = 5000 ms, so 5 + 10 = 15. Receipt 35 s after gives -15
                    // + 10 = -5.
                    int actualWarningTime = (int) ((s.getTime().getTime() + (long) (travelTime * 1000)) - s
                            .getTimeReceived().getTime()) / 1000 + 10;
                    // Four cases come from two tests: threshold reached or not, and whether the
                    // local warning time above is positive. A non-positive time always shows the
                    // delayed icon.
                    if (s.isReachedThreshold()) {// 震级达到预警阈值
                        if (actualWarningTime > 0) {// 播报时剩余时间大于0（未超时）
                            holder.buttonStatus.setImageDrawable(getResources().getDrawable(R.drawable.msg_state_fail_resend));
                            // The dialog text is chosen with the subitem's stored
                            // getActualWarningTime, not with the local value computed above.
                            if (s.getActualWarningTime() > 2) {
                                // 超过2秒延迟 弹出警报时间延迟
                                holder.buttonStatus.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Util.showDialog(CollectionSubitemActivity.this, CollectionSubitemActivity.this, Util
                                                .getReachThresholdButDelayToast(s), s.getTime().getTime(), true);
                                    }
                                });
                            }
                            else {
                                // 弹出已达到预警阈值
                                holder.buttonStatus.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Util.showDialog(CollectionSubitemActivity.this, CollectionSubitemActivity.this, Util
                                                .getReachThresholdToast(s), s.getTime().getTime(), false);
                                    }
                                });
                            }
                        }
                        // 最终震级达到预警阈值，但超时
                        else {
                            // In the late case the dialog is built when tapped, from the final
                            // report's distance and the stored warning time.
                            holder.buttonStatus.setImageDrawable(getResources().getDrawable(R.drawable.msg_state_delayed));
                            holder.buttonStatus.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                	// 得到最终震级subitem
                                	List<CollectionSubitem> tmpItem = s.getItem().getSubitems();
                                	CollectionSubitem tmpSubitem = tmpItem.get(tmpItem.size()-1); 
                                	// 最后一次实时位置的震中距
                                	float distance = tmpSubitem.getDistance();
                                	String delay = null;
                                	
                                	// 震中距小于800
                                	if (distance < 800) {
                                		// The third flag of getDelayTimeString is true only when
                                		// the final report's distance is 800 or more.
                                		delay = Util.getDelayTimeString(s.getActualWarningTime(),false,false);
                                	}
                                	// 震中距不小于800
                                	else {
                                		delay = Util.getDelayTimeString(s.getActualWarningTime(),false,true);
                                	}
                                	// getContext() here is the adapter's context, which is this
                                	// activity because the adapter was built with this.
                                	Util.showDialog(getContext(), CollectionSubitemActivity.this, delay, s.getTime().getTime(), true);
                                }
                            });
                        }
                    }
                    else {// 实际震级未超过阈值
                        if (actualWarningTime > 0) {
                            // Below threshold but not late gets its own icon, and the same
                            // 2-second split picks between the delay text and the plain text.
                            holder.buttonStatus.setImageDrawable(getResources().getDrawable(R.drawable.msg_state_not_warned));
                            if (s.getActualWarningTime() > 2) {
                                // 超过2秒延迟 弹出警报时间延迟
                                holder.buttonStatus.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Util.showDialog(CollectionSubitemActivity.this, CollectionSubitemActivity.this, Util
                                                .getBelowThresholdButDelayToast(s), s.getTime().getTime(), true);
                                    }
                                });
                            }
                            else {
                                holder.buttonStatus.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Util.showDialog(CollectionSubitemActivity.this, CollectionSubitemActivity.this, Util
                                                .getBelowThresholdToast(s), s.getTime().getTime(), false);
                                    }
                                });
                            }
                        }
                        else {
                            // The late branch below threshold is the same as the late branch above
                            // it: the same icon, the same 800 split and the same dialog.
                            holder.buttonStatus.setImageDrawable(getResources().getDrawable(R.drawable.msg_state_delayed));
                            holder.buttonStatus.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                	// 得到最终震级subitem
                                	List<CollectionSubitem> tmpItem = s.getItem().getSubitems();
                                	CollectionSubitem tmpSubitem = tmpItem.get(tmpItem.size()-1); 
                                	// 最后一次实时位置的震中距
                                	float distance = tmpSubitem.getDistance();
                                	String delay = null;
                                	
                                	// 震中距小于800
                                	if (distance < 800) {
                                		delay = Util.getDelayTimeString(s.getActualWarningTime(),false,false);
                                	}
                                	// 震中距不小于800
                                	else {
                                		delay = Util.getDelayTimeString(s.getActualWarningTime(),false,true);
                                	}
                                	Util.showDialog(getContext(), CollectionSubitemActivity.this, delay, s.getTime().getTime(), true);
                                }
                            });
                        }

                    }
                    // An arrival text equal to this fixed placeholder is cleared instead of shown,
                    // in the same way as the send and receive times.
                    if (!s.getArriveTimeString().equals("预计到达时刻：  01月01日 08:00:00")){
                        // 加入到达时刻
                        holder.textArriveEQTime.setText(s.getArriveTimeString());
                    } else {
                        holder.textArriveEQTime.setText("");
                    }
                }
                // 地震速报
                else {
                    // Text size 18 is set on every non-zero-source row and is never set back.
                    holder.tv.setTextSize(18);	// 设置textsize
                    String gsn;
                    // Missing network and type values fall back to fixed default labels. For
                    // example, gsn A with a null type is shown with the default type label
                    // appended.
                    if (s.getGsn() == null) {
                        gsn = "中国地震台网中心";
                    }
                    else {
                        gsn = s.getGsn();
                    }
                    String type;
                    if (s.getType() == null) {
                        type = "自动速报";
                    }
                    else {
                        type = s.getType();
                    }
                    holder.tv.setText(String.format("%s%s测定", gsn, type));
                }

                // The recycled view is returned with its holder, texts and listener filled for
                // this position.
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    private void changeActionBarStyle() {
        // Puts R.layout.title into the action bar and shows only that custom view, hiding the home
        // icon and the default title.
        getSupportActionBar().setCustomView(LayoutInflater.from(this).inflate(R.layout.title, null));
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The back button in the custom title is made visible here, and back(View) handles it.
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        TextView tv = (TextView) findViewById(R.id.actionbar_title);
        // Source 0 gets the warning_info title and other sources get ew_info, the same split used
        // for rows.
        if (item.getSource() == 0) {
            tv.setText(R.string.warning_info);
        }
        else {
            tv.setText(R.string.ew_info);
        }
    }

    /**
     * finish comes before overridePendingTransition so the slide-right animation applies to this
     * activity's exit.
     */
    public void back(View v) {
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The action bar home item acts like the system back; other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean ret;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * The tapped position is ignored: the map always shows the item's last subitem.
     */
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        List<CollectionSubitem> list = item.getSubitems();
        // Fails with an index error if the item has no subitems, though in that case the list has
        // no rows to tap.
        CollectionSubitem s = list.get(list.size() - 1);

        // Each field of the final report goes to MapActivity as its own extra, together with
        // sourceType so the map can tell the two sources apart.
        startActivity(new Intent(this, MapActivity.class)
            .putExtra("time", s.getTime())
            .putExtra("magnitude", s.getMagnitude())
            .putExtra("latitude", s.getLatitude())
            .putExtra("longitude", s.getLongitude())
            .putExtra("epicenter", s.getEpicenter())
            .putExtra("depth", s.getDepth())
            .putExtra("city", s.getCity())
            .putExtra("distance", s.getDistance())
            .putExtra("manoeuvre", s.isManoeuvre())
            .putExtra("type", sourceType));
        // Called right after startActivity so the slide-left animation plays for this change of
        // screen.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

    }
}
