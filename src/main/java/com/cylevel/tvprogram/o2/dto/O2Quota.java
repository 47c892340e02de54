/*
 * Mutable holder for two quota figures in minutes, available space and total quota; both are boxed
 * Integers, so either stays null until set.
 */
package com.cylevel.tvprogram.o2.dto;

public class O2Quota
{
	private Integer availableSpaceMinutes;
	private Integer quotaMinutes;
	
	public Integer getAvailableSpaceMinutes() {
		return availableSpaceMinutes;
	}
	
	public void setAvailableSpaceMinutes(Integer availableSpaceMinutes) {
		this.availableSpaceMinutes = availableSpaceMinutes;
	}
	
	public Integer getQuotaMinutes() {
		return quotaMinutes;
	}
	
	public void setQuotaMinutes(Integer quotaMinutes) {
		this.quotaMinutes = quotaMinutes;
	}
	
	
}
