package com.cylevel.tvprogram.o2.responses;

import com.cylevel.tvprogram.o2.dto.O2RecordingListItem;

import java.util.List;

public class O2ProgrammeListResponse
{
	private List<O2RecordingListItem> items;
	private boolean valid;

	public List<O2RecordingListItem> getItems() {
		return items;
	}

	public void setItems(List<O2RecordingListItem> items) {
		this.items = items;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
