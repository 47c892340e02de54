/*
 * Pairs one channel with a list of its shows, which starts out empty.
 */
package com.cylevel.tvprogram;

import java.util.ArrayList;

public class NowViewInfo {
	public Channel Channel = null;
	public ArrayList<TVEntry> Shows = null;
	
	public NowViewInfo(Channel channel) {
		this.Channel = channel;
		Shows = new ArrayList<TVEntry>();
	}
}
