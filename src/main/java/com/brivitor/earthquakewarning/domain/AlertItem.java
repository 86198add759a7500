/*
 * Groups the reports of one earthquake alert, kept sorted by report number, and renders them as
 * text. Headline and warning text use the latest report, the last in the list, while the time
 * strings and the receive time in the countdown use the first. When no warning time is left,
 * getString picks a delay message from stored preferences and getMaxWarningTime.
 */
package com.brivitor.earthquakewarning.domain;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivitor.earthquakewarning.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AlertItem {

	/**
	 * toString gives only SOURCE_SELF alerts the small-quake and manoeuvre wording.
	 */
	public static final int SOURCE_SELF = 0;
	public static final int SOURCE_SHANGHAI = 1;

	private Long id;
	private int source;
	private Long eventID;
	private String signature;
	private long receivedTime;

	private List<AlertSubitem> subitems;

	private boolean deletionFlag;
	private boolean collectionFlag;

	/**
	 * Kept only so getString can read shared preferences when no warning time remains.
	 */
	private Context context;

	public AlertItem(int source, Context context) {
		this.source = source;
		this.context = context;
		subitems = new ArrayList<AlertSubitem>();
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

	public List<AlertSubitem> getSubitems() {
		return subitems;
	}

	public void setSubitems(List<AlertSubitem> subitems) {
		this.subitems = subitems;
	}

	public boolean isDeletionFlag() {
		return deletionFlag;
	}

	public void setDeletionFlag(boolean deletionFlag) {
		this.deletionFlag = deletionFlag;
	}

	public boolean isCollecitonFlag() {
		return collectionFlag;
	}

	public void setCollecitonFlag(boolean collectionFlag) {
		this.collectionFlag = collectionFlag;
	}

	/**
	 * Walks back past every report with a larger number and inserts after the last one that is not
	 * larger, so equal numbers keep arrival order; e.g. numbers [1,3,4] plus 2 stop at index 0 and
	 * insert at 1, giving [1,2,3,4].
	 */
	public void addSubItem(AlertSubitem item) {
		int size = subitems.size();
		int number = item.getReportNumber();
		int i = size - 1;
		while (i > -1 && subitems.get(i).getReportNumber() > number) {
			i--;
		}
		subitems.add(i + 1, item);
	}

	public String toString() {
		
		String result;
		if(subitems.size()>0) {
			AlertSubitem item = subitems.get(subitems.size() - 1);
			
			if (item.getItem().getSource()==AlertItem.SOURCE_SELF) {
				if (item.isManoeuvre()) {
					// Below 3.5 the magnitude is left out of the text; 3.4 shows only the
					// epicentre, while 3.5 prints 3.5.
					if(item.getMagnitude() < 3.5)
						result = String.format(Locale.getDefault(), "%s轻微地震", item.getEpicenter());
					else 
						result = String.format(Locale.getDefault(), "%s%.1f级地震(演习)", item.getEpicenter(), item.getMagnitude());
				}else {
					if(item.getMagnitude() < 3.5)
						result = String.format(Locale.getDefault(), "%s轻微地震", item.getEpicenter());
					else
						result = String.format(Locale.getDefault(), "%s%.1f级地震", item.getEpicenter(), item.getMagnitude());
				}
			}else {
				// Other sources always print the magnitude, even below 3.5.
				result = String.format(Locale.getDefault(), "%s%.1f级地震", item.getEpicenter(), item.getMagnitude());
			}
		}else {
			result = "";
		}
		return result;
	}
	
	public String getString(){
		String result;
		if(subitems.size()>0){
			AlertSubitem item = subitems.get(subitems.size() - 1);
			
			// At a distance of 800 or more the city gets a no-shaking message instead of any
			// timing.
			if(item.getDistance() < 800) {
				float travelTime = Util.getTravelTime(item.getDepth(), item.getDistance());	
				
				// Latest report's origin time plus travel time (seconds, scaled to milliseconds)
				// minus the first report's receive time, truncated to whole seconds, plus 10; e.g.
				// origin 0, travel 25.5 s and receipt at 12 000 ms give 13 + 10 = 23.
				int actualWarningTime = (int)((item.getTime().getTime() + (long)(travelTime*1000)
						- subitems.get(0).getTimeReceived().getTime())/1000) + 10;
				
				// Undoes the +10 and clamps at 0, so values from 1 to 10 still take the countdown
				// branch but show 0 seconds.
				int remainingTime = actualWarningTime-10 < 0 ? 0 : actualWarningTime -10;
				
				
				if(actualWarningTime > 0) {
					result = String.format(Locale.getDefault(), "预警时间%d秒，预估烈度%.1f",
							remainingTime, item.getIntensity());
				}else {
					SharedPreferences prefs = Util.getPref(context);
					boolean omenFlag = prefs.getBoolean("PREF_KEY_IS_OPEN_OMEN", false);
					boolean delayFlag = prefs.getBoolean("PREF_KEY_IS_OPEN_DELAY", false);
					// With either preference on, the first report's actualWarningTime is shown as
					// the delay, replaced by a long-delay text above 99; every branch here quotes
					// getMaxWarningTime as the warning that should have been given.
					if (omenFlag || delayFlag) {
						int delayTime = getSubitems().get(0).getActualWarningTime();
						if (delayTime > 99) {
							result = String.format(Locale.getDefault(), "长时延迟，预警时间本应%d秒",
									getMaxWarningTime());
						}else {
							result = String.format(Locale.getDefault(), "延迟%d秒，预警时间本应%d秒", delayTime, getMaxWarningTime());
						}
					}else {
						result = String.format(Locale.getDefault(), "延迟收到，预警时间本应%d秒",
								getMaxWarningTime());
					}
				}
			}else {
				result = String.format("由于距震中较远，%s无震感", item.getCity());
			}
		}else {
			result = "";
		}
		return result;
	}
	
	/**
	 * Returns 0 when there are no reports or none has a positive warningTime.
	 */
	public int getMaxWarningTime() {
		int max = 0;
		for(int i=0; i<subitems.size(); i++) {
			if(subitems.get(i).getWarningTime() > max) {
				max = subitems.get(i).getWarningTime();
			}
		}
		return max;
	}

	public String getTimeString() {
		String result;
		if(subitems.size()>0){
			// The time strings all read the first report and give an empty string when there are
			// no reports.
			AlertSubitem item = subitems.get(0);
			SimpleDateFormat fm = new SimpleDateFormat("发震时刻:yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
			result = fm.format(item.getTime());
		}else {
			result = "";
		}
		return result;
	}
	
	public String getReceiveTimeString(){
		String result;
		if(subitems.size()>0){
			AlertSubitem item = subitems.get(0);
			SimpleDateFormat fm = new SimpleDateFormat("接收时刻:yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
			result = fm.format(item.getTimeReceived());
		}else {
			result = "";
		}
		return result;
	}
	
	public String getArriveTimeString(){
		String result;
		if(subitems.size()>0){
			AlertSubitem item = subitems.get(0);
			SimpleDateFormat fm = new SimpleDateFormat("预计到达时刻：  MM月dd日 HH:mm:ss", Locale.CHINA);
			result = fm.format(item.getTimeArrived());
		}else {
			result = "";
		}
		return result;
	}
}
