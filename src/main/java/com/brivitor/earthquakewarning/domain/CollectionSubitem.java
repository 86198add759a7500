/*
 * Holds one report of an earthquake warning kept in a collection, tied to its parent
 * CollectionItem, and turns it into display text. toString and getString both read the parent's
 * source first, so setItem must be called before either. Source 0 gets the detailed wording and
 * any other source a short form. The real warning time comes from timeReceived and timeArrived,
 * and the three time-string methods format the stored Dates with a Chinese-locale pattern in the
 * device's default time zone.
 */
package com.brivitor.earthquakewarning.domain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CollectionSubitem {
    private long id;
    private int reportNumber;
    private int warningLocation;
    private Date time;
    private Date timeSent;
    private Date timeReceived;
    private Date timeArrived;
    private String gsn;
    private String type;
    private String epicenter;
    private float magnitude;
    private float intensity;
    private String city;
    private float depth;
    private float latitude;
    private float longitude;
    private int warningTime;
    private int actualWarningTime;
    private float thenMagnitudeThreshold;
    private float thenIntensityThreshold;
    private float thenDistanceThreshold;
    private boolean reachedThreshold;
    /**
     * Parent entry. Its getSource value picks the text branch in toString and getString, and its
     * getMaxWarningTime fills the message when no real warning time is left.
     */
    private CollectionItem item;
    /**
     * Compared with 800 in getString: only reports under that distance get the warning-time
     * sentence.
     */
    private float distance;
    /**
     * When true and the parent's source is 0, toString appends the "(演习)" marker.
     */
    private boolean manoeuvre;

    public CollectionItem getItem() {
        return item;
    }

    public void setItem(CollectionItem item) {
        this.item = item;
    }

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

    public void setThenMagnitudeThreshold(float thenMagnitudeThreshold) {
        this.thenMagnitudeThreshold = thenMagnitudeThreshold;
    }

    public float getThenIntensityThreshold() {
        return thenIntensityThreshold;
    }

    public void setThenIntensityThreshold(float thenIntensityThreshold) {
        this.thenIntensityThreshold = thenIntensityThreshold;
    }

    public float getThenDistanceThreshold() {
        return thenDistanceThreshold;
    }

    public void setThenDistanceThreshold(float thenDistanceThreshold) {
        this.thenDistanceThreshold = thenDistanceThreshold;
    }

    public boolean isReachedThreshold() {
        return reachedThreshold;
    }

    public void setReachedThreshold(boolean reachedThreshold) {
        this.reachedThreshold = reachedThreshold;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * For source 0, a magnitude below 3.5 leaves the number out; otherwise the magnitude is
     * printed with one decimal, so 3.4 gives the numberless text and 5.0 prints as "5.0". Other
     * sources always print the number and never add the marker.
     */
    @Override
    public String toString() {
        if (item.getSource() == 0) {
            if (isManoeuvre()) {
                if (magnitude < 3.5) {
                    return String.format(Locale.getDefault(), "%s发生轻微地震(演习)",
                        epicenter);
                }

                return String.format(Locale.getDefault(), "%s发生%.1f级地震(演习)",
                    epicenter, magnitude);
            } else {
                if (magnitude < 3.5) {
                    return String.format(Locale.getDefault(), "%s发生轻微地震",
                        epicenter);
                }

                return String.format(Locale.getDefault(), "%s发生%.1f级地震",
                    epicenter, magnitude);
            }
        } else {
            return String.format(Locale.getDefault(), "%s发生%.1f级地震",
                epicenter, magnitude);
        }
    }

    /**
     * Counts whole seconds from receipt to expected arrival. Integer division truncates toward
     * zero and negatives are clamped to 0. A receipt at 10:00:00.000 and an arrival at
     * 10:00:12.900 give 12900 ms, so 12. An arrival already past at receipt gives 0. Both Dates
     * must be set.
     */
    private int getRealWarningTime() {
        int warningTime = (int) ((timeArrived.getTime() - timeReceived
            .getTime()) / 1000);

        return warningTime > 0 ? warningTime : 0;
    }

    /**
     * For source 0 within 800 km, a positive real warning time is shown. When it is 0, the
     * sentence instead gives the parent's maximum warning time as what the warning should have
     * been. From 800 km on, only the city and a no-shaking note appear. Other sources show just
     * the distance, rounded to whole kilometres by %.0f.
     */
    public String getString() {
        if (item.getSource() == 0) {
            if (distance < 800) {
                // getRealWarningTime is evaluated here and again among the arguments; with
                // unchanged fields both calls give the same value.
                if (getRealWarningTime() > 0) {
                    return String.format(Locale.getDefault(), "%s预警时间%d秒，预估烈度%.1f，震中距%.0f千米",
                        city, getRealWarningTime(), intensity, distance);

                } else {
                    return String.format(Locale.getDefault(), "%s预警时间本应%d秒，预估烈度%.1f，震中距%.0f千米",
                        city, getItem().getMaxWarningTime(), intensity, distance);
                }
            } else {
                // Only %s appears here, so leaving out the Locale does not change the output.
                return String.format("由于距震中较远，%s无震感", city);
            }
        } else {
            return String.format(Locale.getDefault(), "震中距%.0f千米",
                distance);
        }
    }

    /**
     * A new SimpleDateFormat is built on each call because that class is not thread-safe. The
     * pattern covers year through seconds.
     */
    public String getTimeString() {
        return new SimpleDateFormat("发震时刻:yyyy年MM月dd日 HH:mm:ss", Locale.CHINA).
            format(time);
    }

    public String getReceiveTimeString() {
        return new SimpleDateFormat("接收时刻:yyyy年MM月dd日 HH:mm:ss", Locale.CHINA).
            format(timeReceived);
    }

    /**
     * Unlike the two methods above, this pattern leaves out the year.
     */
    public String getArriveTimeString() {
        return new SimpleDateFormat("预计到达时刻：  MM月dd日 HH:mm:ss", Locale.CHINA).
            format(timeArrived);
    }

    public boolean isManoeuvre() {
        return manoeuvre;
    }

    public void setManoeuvre(boolean manoeuvre) {
        this.manoeuvre = manoeuvre;
    }
}
