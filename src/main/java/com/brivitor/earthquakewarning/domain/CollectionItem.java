/*
 * One earthquake alert record that groups its reports, each a CollectionSubitem, in a list kept in
 * ascending order of report number. It builds display text from that list. The title comes from
 * the last report, and the warning or delay line compares the last report's estimated arrival with
 * the time the first report was received. It also gives the largest warning time over all reports
 * and formatted times taken from the first report. The stored Context is used only to read shared
 * preferences in getString.
 */
package com.brivitor.earthquakewarning.domain;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivitor.earthquakewarning.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CollectionItem {

    /**
     * toString checks for SOURCE_SELF to pick the slight-quake and drill wording. Every other
     * source always shows the magnitude.
     */
    public final static int SOURCE_SHANGHAI = 1;
    public final static int SOURCE_SELF = 0;
    private Long id;
    private int source;
    private String signature;
    private long receivedTime;
    private Long eventID;
    private boolean deletionFlag;
    private List<CollectionSubitem> subitems;
    private Context context;

    public CollectionItem(int source, Context context) {
        this.source = source;
        this.context = context;
        this.subitems = new ArrayList<>();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public Long getEventID() {
        return eventID;
    }

    public void setEventID(Long eventID) {
        this.eventID = eventID;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public List<CollectionSubitem> getSubitems() {
        return subitems;
    }

    public void setSubitems(List<CollectionSubitem> subitems) {
        this.subitems = subitems;
    }

    public boolean isDeletionFlag() {
        return deletionFlag;
    }

    public void setDeletionFlag(boolean deletionFlag) {
        this.deletionFlag = deletionFlag;
    }

    /**
     * Walks back from the end to the last report whose number is not larger than the new one, then
     * inserts after it. Example: numbers [1,3,5] and a new 4 skip index 2, stop at index 1 and
     * insert at 2, giving [1,3,4,5]. An empty list inserts at 0. An equal number goes after the
     * reports that already have it. The result is ordered only if the list was ordered before.
     */
    public void addSubItem(CollectionSubitem subitem) {
        int len = subitems.size();
        int reportNumToInsert = subitem.getReportNumber();
        int indexToInsert = len - 1;
        for (; indexToInsert > -1; indexToInsert--) {
            if (subitems.get(indexToInsert).getReportNumber() > reportNumToInsert)
                continue;
            break;
        }
        subitems.add(indexToInsert + 1, subitem);
    }

    @Override
    public String toString() {
        String str = "";
        if (subitems.size() > 0) {
            CollectionSubitem subitem = subitems.get(subitems.size() - 1);
            // The source is read through the last report's back-reference to its item, which
            // loadAllItems sets to this item.
            if (subitem.getItem().getSource() == SOURCE_SELF) {
                if (subitem.isManoeuvre()) {
                    // Below magnitude 3.5 only the epicentre and a slight-quake label are shown.
                    // Otherwise the magnitude is shown with one decimal, with a drill marker for
                    // manoeuvre reports.
                    str = subitem.getMagnitude() < 3.5 ? String.format(Locale.getDefault(), "%s轻微地震", subitem.getEpicenter()) : String.format(Locale.getDefault(), "%s%.1f级地震(演习)", subitem.getEpicenter(), subitem.getMagnitude());
                } else {
                    str = subitem.getMagnitude() < 3.5 ? String.format(Locale.getDefault(), "%s轻微地震", subitem.getEpicenter()) : String.format(Locale.getDefault(), "%s%.1f级地震", subitem.getEpicenter(), subitem.getMagnitude());
                }
            } else {
                str = String.format(Locale.getDefault(), "%s%.1f级地震", subitem.getEpicenter(), subitem.getMagnitude());
            }
        }
        return str;
    }

    public String getString() {
        String str = "";
        if (subitems.size() > 0) {
            CollectionSubitem subitem = subitems.get(subitems.size() - 1);
            // Reports at a distance of 800 or more take the final branch and say the city felt
            // nothing.
            if (subitem.getDistance() < 800.0f) {
                float tt = Util.getTravelTime(subitem.getDepth(), subitem.getDistance());
                // Estimated arrival is the origin time plus the travel time in ms. es is that
                // arrival minus the time the first report was received. Example: a travel time of
                // 12.5 s gives an arrival 12.5 s after origin. If receipt was 5 s after origin, es
                // is 7500, ws is 17 and ls is 7. Because integer division cuts toward zero, the
                // delay branch runs only when es is -10000 or less. An es of -3000 shows a warning
                // time of 0.
                long ts = subitem.getTime().getTime() + (long) (tt * 1000.0f);
                long es = ts - subitems.get(0).getTimeReceived().getTime();
                int ws = (int) (es / 1000l) + 10;
                int ls = ws - 10 < 0 ? 0 : ws - 10;
                if (ws > 0) {
                    str = String.format(Locale.getDefault(), "预警时间%d秒，预估烈度%.1f", ls, subitem.getIntensity());
                } else {
                    SharedPreferences sharedPreferences = Util.getPref(context);
                    // If either preference is on, the delay shown is the first report's
                    // actualWarningTime, and anything over 99 is shown as a long delay. Otherwise
                    // a generic late-receipt message is used. Each variant quotes
                    // getMaxWarningTime.
                    boolean isOpenOmen = sharedPreferences.getBoolean("PREF_KEY_IS_OPEN_OMEN", false);
                    boolean isOpenDelay = sharedPreferences.getBoolean("PREF_KEY_IS_OPEN_DELAY", false);
                    if (isOpenOmen || isOpenDelay) {
                        int delay = getSubitems().get(0).getActualWarningTime();
                        if (delay > 99)
                            str = String.format(Locale.getDefault(), "长时延迟，预警时间本应%d秒", getMaxWarningTime());
                        else
                            str = String.format(Locale.getDefault(), "延迟%d秒，预警时间本应%d秒", delay, getMaxWarningTime());
                    } else {
                        str = String.format(Locale.getDefault(), "延迟收到，预警时间本应%d秒", getMaxWarningTime());
                    }
                }
            } else {
                str = String.format("由于距震中较远，%s无震感", subitem.getCity());
            }
        }
        return str;
    }

    /**
     * Starts at 0, so an empty list or warning times that are all zero or below give 0.
     */
    public int getMaxWarningTime() {
        int maxTime = 0;
        for (int i = 0; i < subitems.size(); i++) {
            if (subitems.get(i).getWarningTime() > maxTime)
                maxTime = subitems.get(i).getWarningTime();
        }
        return maxTime;
    }

    /**
     * Formats the first report's origin time. A new formatter is made on each call, and an empty
     * list gives "".
     */
    public String getTimeString() {
        String str = "";
        if (subitems.size() > 0) {
            CollectionSubitem fst = subitems.get(0);
            SimpleDateFormat sdf = new SimpleDateFormat("发震时刻:yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
            str = sdf.format(fst.getTime());
        }
        return str;
    }

    public String getReceiveTimeString() {
        String str = "";
        if (subitems.size() > 0) {
            CollectionSubitem fst = subitems.get(0);
            SimpleDateFormat sdf = new SimpleDateFormat("接收时刻:yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
            str = sdf.format(fst.getTimeReceived());
        }
        return str;
    }

    /**
     * Shows only month, day and time of the first report's expected arrival.
     */
    public String getArriveTimeString() {
        String str = "";
        if (subitems.size() > 0) {
            CollectionSubitem fst = subitems.get(0);
            SimpleDateFormat sdf = new SimpleDateFormat("预计到达时刻：  MM月dd日 HH:mm:ss", java.util.Locale.CHINA);
            str = sdf.format(fst.getTimeArrived());
        }
        return str;
    }
}
