/*
 * Pairs an O2Quota with a validity flag; valid starts false and quota starts null until their
 * setters run.
 */
package com.cylevel.tvprogram.o2.responses;

import com.cylevel.tvprogram.o2.dto.O2Quota;

public class O2QuotaResponse 
{
	private O2Quota quota;
	private boolean valid;

	public O2Quota getQuota() {
		return quota;
	}

	public void setQuota(O2Quota quota) {
		this.quota = quota;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

}
