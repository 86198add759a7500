/*
 * Holds one report of an alert: origin time, magnitude, depth, epicentre and coordinates, plus the
 * per-city view of it (distance, estimated intensity, warning times, receive and arrival times)
 * and stored threshold values. It points back to its owning AlertItem, whose source selects the
 * wording and which supplies the largest warning time across sibling reports. getString derives
 * the live countdown from arrival minus receive time and falls back to the owner's maximum once
 * that reaches zero.
 */
package com.brivitor.earthquakewarning.domain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlertSubitem {

	private long id;
	private int reportNumber;
	private Date timeSent;
	private Date timeReceived;
	private Date timeArrived;
	/**
	 * Both are set from outside; getString prints actualWarningTime as a network delay and
	 * warningTime as the warning the city should have had.
	 */
	private int warningTime;
	private int actualWarningTime;
	private String gsn;
	private int warningLocation;
	private String type;
	private Date time;
	private float magnitude;
	private float intensity;
	private String city;
	private float depth;
	
	private float distance;
	private float latitude;
	private float longitude;
	private String epicenter;

	/**
	 * Back reference to the owning alert; toString and getString dereference it, so it must be set
	 * before either is called.
	 */
	private AlertItem item;
	private boolean manoeuvre;
	/**
	 * The threshold values and the reached flag are only stored and returned by this class.
	 */
	private float thenMagnitudeThreshold;
	private float thenIntensityThreshold;
	private float thenDistanceThreshold;
	private boolean reachedThreshold;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getReportNumber() {
		return reportNumber;
	}

	public void setReportNumber(int reportNumber) {
		this.reportNumber = reportNumber;
	}
	
	public void setWarningLocation(int warningLocation) {
		this.warningLocation = warningLocation;
	}
	
	public int getWarningLocation() {
		return warningLocation;
	}
	
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
	
	public Date getTimeSent() {
		return timeSent;
	}

	public void setTimeSent(Date timeSent) {
		this.timeSent = timeSent;
	}

	public Date getTimeReceived() {
		return timeReceived;
	}

	public void setTimeReceived(Date timeReceived) {
		this.timeReceived = timeReceived;
	}

	public Date getTimeArrived() {
		return timeArrived;
	}

	public void setTimeArrived(Date timeArrived) {
		this.timeArrived = timeArrived;
	}

	public String getGsn() {
		return gsn;
	}

	public void setGsn(String gsn) {
		this.gsn = gsn;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getEpicenter() {
		return epicenter;
	}

	public void setEpicenter(String epicenter) {
		this.epicenter = epicenter;
	}

	public float getMagnitude() {
		return magnitude;
	}

	public void setMagnitude(float magnitude) {
		this.magnitude = magnitude;
	}
	
	public float getIntensity() {
		return intensity;
	}
	
	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public float getDepth() {
		return depth;
	}

	public void setDepth(float depth) {
		this.depth = depth;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}
	
	public int getWarningTime() {
		return warningTime;
	}
	
	public void setWarningTime(int warningTime) {
		this.warningTime = warningTime;
	}
	
	public int getActualWarningTime() {
		return actualWarningTime;
	}
	
	public void setActualWarningTime(int actualWarningTime) {
		this.actualWarningTime = actualWarningTime;
	}

	public float getThenMagnitudeThreshold() {
		return thenMagnitudeThreshold;
	}

	public void setThenMagnitudeThreshold(float then) {
		this.thenMagnitudeThreshold = then;
	}

	public float getThenIntensityThreshold() {
		return thenIntensityThreshold;
	}

	public void setThenIntensityThreshold(float then) {
		this.thenIntensityThreshold = then;
	}

	public float getThenDistanceThreshold() {
		return thenDistanceThreshold;
	}

	public void setThenDistanceThreshold(float then) {
		this.thenDistanceThreshold = then;
	}

	public boolean isReachedThreshold() {
		return reachedThreshold;
	}

	public void setReachedThreshold(boolean reached) {
		this.reachedThreshold = reached;
	}
	
	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public AlertItem getItem() {
		return item;
	}

	public void setItem(AlertItem item) {
		this.item = item;
	}

	/**
	 * For SOURCE_SELF reports a magnitude below 3.5 is dropped from the text and the manoeuvre
	 * flag picks the manoeuvre-marked variant; other sources always print the magnitude with one
	 * decimal.
	 */
	public String toString() {
		String result;
		if (item.getSource()==AlertItem.SOURCE_SELF) {
			if (manoeuvre) {
				if(magnitude < 3.5)
					result = String.format(Locale.getDefault(), "%s发生轻微地震(演习)", epicenter);
				else 
					result = String.format(Locale.getDefault(), "%s发生%.1f级地震(演习)", epicenter, magnitude);
			}else {
				if(magnitude < 3.5)
					result = String.format(Locale.getDefault(), "%s发生轻微地震", epicenter);
				else
					result = String.format(Locale.getDefault(), "%s发生%.1f级地震", epicenter, magnitude);
			}
		}else {
			result = String.format(Locale.getDefault(), "%s发生%.1f级地震", epicenter, magnitude);
		}
		return result;
	}
	
	/**
	 * Whole seconds from receipt to expected arrival, truncated and clamped at 0; e.g. arrival 9
	 * 800 ms after receipt gives 9, and arrival before receipt gives 0. Both dates must be set.
	 */
	private int getRealWarningTime() {
		int time = (int)((timeArrived.getTime()-timeReceived.getTime())/1000);
		time = time>0 ? time : 0;
		return time;
	}
	
	public String getString() {
		String result;
		
		// Reports from other sources show only the distance, rounded to a whole number.
		if(item.getSource()!=AlertItem.SOURCE_SELF) {
			result = String.format(Locale.getDefault(), "震中距%.0f千米", distance);
		}else {
			// From 800 on the city gets the no-shaking text instead of any timing.
			if(distance < 800) {
				int realWarningTime = getRealWarningTime();
				if (realWarningTime > 0) {
					String delayInfo = "";
					// The delay note is added only to report 1 and only when actualWarningTime
					// exceeds 2; e.g. report 1 with 5 and warningTime 20 gets a note quoting 5 and
					// 20, while report 2 never gets one.
					if(actualWarningTime>2 && reportNumber ==1) {
						delayInfo = String.format(Locale.getDefault(), "（因网络原因延迟%d秒收到，预警时间本应为%d秒）", actualWarningTime, warningTime);
					}
					result = String.format(Locale.getDefault(), "%s预警时间%d秒，预估烈度%.1f，震中距%.0f千米。%s", city, getRealWarningTime(), intensity,
							distance, delayInfo);
				}else {
					// Once shaking is due, the text quotes the owner's largest warningTime across
					// all its reports rather than this report's own value.
					int maxTime = getItem().getMaxWarningTime();
					result = String.format(Locale.getDefault(), "%s预警时间本应%d秒，预估烈度%.1f，震中距%.0f千米",
							city, maxTime, intensity, distance);
				}
			}else {
				result = String.format("由于距震中较远，%s无震感", city);
			}
		}
		
		return result;
	}
	
	/**
	 * These formatters need time, timeReceived and timeArrived to be set, and each call builds its
	 * own SimpleDateFormat.
	 */
	public String getTimeString() {
		SimpleDateFormat fm = new SimpleDateFormat("发震时刻:yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
		return fm.format(time);
	}
	
	public String getReceiveTimeString(){
		SimpleDateFormat fm = new SimpleDateFormat("接收时刻:yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
		return fm.format(timeReceived);
	}
	
	public String getArriveTimeString(){
		SimpleDateFormat fm = new SimpleDateFormat("预计到达时刻：  MM月dd日 HH:mm:ss", Locale.CHINA);
		return fm.format(timeArrived);
	}

	public boolean isManoeuvre() {
		return manoeuvre;
	}

	public void setManoeuvre(boolean manoeuvre) {
		this.manoeuvre = manoeuvre;
	}
}
