/*
 * Mutable bean describing one recording for list display: image path, channel, start and expiry
 * times, status text, watched flag and programme name, plus a sendingRequest flag. It holds no
 * logic, and the Date fields are stored and returned by reference, so changing a returned Date
 * also changes this item.
 */
package com.cylevel.tvprogram.o2.dto;

import java.util.Date;

public class O2RecordingListItem
{
private String imagePath;
private String goNetChannel;
private Date startTime;
private Date expireDate;
private String status;
private boolean watched;
private String programmeName;
/**
 * Primitive booleans default to false, so a new item starts with both watched and sendingRequest
 * false.
 */
private boolean sendingRequest;

public boolean isSendingRequest() {
	return sendingRequest;
}
public void setSendingRequest(boolean sendingRequest) {
	this.sendingRequest = sendingRequest;
}

public String getImagePath() {
	return imagePath;
}
public void setImagePath(String imagePath) {
	this.imagePath = imagePath;
}
public String getGoNetChannel() {
	return goNetChannel;
}
public void setGoNetChannel(String goNetChannel) {
	this.goNetChannel = goNetChannel;
}
public Date getStartTime() {
	return startTime;
}
public void setStartTime(Date startTime) {
	this.startTime = startTime;
}
public Date getExpireDate() {
	return expireDate;
}
public void setExpireDate(Date expireDate) {
	this.expireDate = expireDate;
}
public String getStatus() {
	return status;
}
public void setStatus(String status) {
	this.status = status;
}
public boolean isWatched() {
	return watched;
}
public void setWatched(boolean watched) {
	this.watched = watched;
}
public String getProgrammeName() {
	return programmeName;
}
public void setProgrammeName(String programmeName) {
	this.programmeName = programmeName;
}


}
