package com.brivitor.earthquakewarning.domain;

/**
 * 一条灾情调查（表survey）；uploaded：0失败，1上传中，2已上传。
 */
public class SurveyItem {
	private long id;
	private long time;
	private String content;
	private String city;
	private String district;
	private int type;
	private String username;
	private float longitude;
	private float latitude;
	private int resourceId;
	private String description;
	private int toll;
	private int picNumber;
	private String pathOne;
	private String pathTwo;
	private String pathThree;
	private long eventId;
	private int recvMsg;
	private int delayTime;
	private int floors;
	private int isAlert;
	private int isAction;
	private String actions;
	private String feelingTime;
	private int uploaded;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getToll() {
		return toll;
	}

	public void setToll(int toll) {
		this.toll = toll;
	}

	public int getPicNumber() {
		return picNumber;
	}

	public void setPicNumber(int picNumber) {
		this.picNumber = picNumber;
	}

	public String getPathOne() {
		return pathOne;
	}

	public void setPathOne(String pathOne) {
		this.pathOne = pathOne;
	}

	public String getPathTwo() {
		return pathTwo;
	}

	public void setPathTwo(String pathTwo) {
		this.pathTwo = pathTwo;
	}

	public String getPathThree() {
		return pathThree;
	}

	public void setPathThree(String pathThree) {
		this.pathThree = pathThree;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public int getrRecvMsg() {
		return recvMsg;
	}

	public void setRecvMsg(int recvMsg) {
		this.recvMsg = recvMsg;
	}

	public int getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}

	public int getFloors() {
		return floors;
	}

	public void setFloors(int floors) {
		this.floors = floors;
	}

	public int getIsAlert() {
		return isAlert;
	}

	public void setIsAlert(int isAlert) {
		this.isAlert = isAlert;
	}

	public int getIsAction() {
		return isAction;
	}

	public void setIsAction(int isAction) {
		this.isAction = isAction;
	}

	public String getActions() {
		return actions;
	}

	public void setActions(String actions) {
		this.actions = actions;
	}

	public String getFeelingTime() {
		return feelingTime;
	}

	public void setFeelingTime(String feelingTime) {
		this.feelingTime = feelingTime;
	}

	public int getUploaded() {
		return uploaded;
	}

	public void setUploaded(int uploaded) {
		this.uploaded = uploaded;
	}


}
