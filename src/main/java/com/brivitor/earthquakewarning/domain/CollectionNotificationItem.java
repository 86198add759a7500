package com.brivitor.earthquakewarning.domain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 收藏的一条通知（表collectionNotification）。
 */
public class CollectionNotificationItem {
	private long id;
	private String signature;
	private String detail;
	private Long recvTime;
	private boolean markFlag;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public Long getRecvTime() {
		return recvTime;
	}

	public void setRecvTime(long recvTime) {
		this.recvTime = recvTime;
	}

	public boolean isMarkFlag() {
		return markFlag;
	}

	public void setMarkFlag(boolean markFlag) {
		this.markFlag = markFlag;
	}

	public String getTimeString() {
		SimpleDateFormat fm = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
		return fm.format(new Date(recvTime));
	}

	@Override
	public String toString() {
		return detail;
	}

}
