/*
 * At construction, finds the alert with the given event ID in AlertItemStore and keeps the actual
 * warning time of its first subitem, floored at 0, along with whether any match was found.
 */
package com.brivitor.earthquakewarning.domain;

import android.content.Context;

import java.util.List;

public class DelayTimeItem {

    private int delaySecs;
    private boolean isRecv;

    public DelayTimeItem(Context context, long eventID) {
        getDelayTimeFromEventID(context, eventID);
    }

    private void getDelayTimeFromEventID(Context context, long eventID) {
        int delaySecs = 0;
        boolean hasGot = false;

        List<AlertItem> alertItems = AlertItemStore
            .sharedInstance(context).getItems();
        // The loop does not stop at a match, so if several alerts share the event ID the last one
        // wins. Each match needs at least one subitem, which is cast to AlertSubitem.
        for (AlertItem item : alertItems) {
            if (eventID == item.getEventID()) {
                AlertSubitem subitem = (AlertSubitem) item.getSubitems().get(0);
                delaySecs = subitem.getActualWarningTime();
                hasGot = true;
            }
        }

        // A negative time such as -3 is stored as 0. With no match, delaySecs stays 0 and isRecv
        // stays false.
        if (delaySecs <= 0) {
            delaySecs = 0;
        }

        this.delaySecs = delaySecs;
        this.isRecv = hasGot;
    }

    public void setDelaySecs(int delaySecs) {
        this.delaySecs = delaySecs;
    }

    public int getDelaySecs() {
        return this.delaySecs;
    }

    public void setIsRecv(boolean isRecv) {
        this.isRecv = isRecv;
    }

    public boolean getIsRecv() {
        return this.isRecv;
    }
}
