/*
 * Carries one programme: title, descriptions, start and stop times, channel id, genre, image path
 * and a notification flag. Detail data is held both as serialized XML and as a cached object, and
 * the static helpers tell whether a show is running now and how far it has progressed.
 */
package com.cylevel.tvprogram;

import java.util.Calendar;
import java.util.Date;

public class TVEntry {
	private Integer id;
	private String title;
	private String description;
	private Date startDate;
	private Date stopDate;
	private boolean notified=false;
	private String kanalId;
	
	private boolean o2planned;

	private Integer genre;
	private String xmlDetail;
	private String imagePath=null;

	private String shortDescription;

	/**
	 * Filled by setDetail or by the first getDetail and reused afterwards; setXmlDetail leaves it
	 * as it is.
	 */
	private TVEntryDetail cachedDetail=null;
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public boolean isO2planned() {
		return o2planned;
	}

	public void setO2planned(boolean o2planned) {
		this.o2planned = o2planned;
	}

	public Integer getGenre() {
		return genre;
	}

	public void setGenre(Integer genre) {
		this.genre = genre;
	}

	public Date getStopDate() {
		return stopDate;
	}

	public void setStopDate(Date stopDate) {
		this.stopDate = stopDate;
	}

	public TVEntry(){}
	
	public TVEntry(String title, String description){
		this.title=title;
		this.description=description;
	}

	public String getKanalId() {
		return kanalId;
	}

	public void setKanalId(String kanalId) {
		this.kanalId = kanalId;
	}

	public String getXmlDetail() {
		return xmlDetail;
	}

	public void setXmlDetail(String xmlDetail) {
		this.xmlDetail = xmlDetail;
	}
	
	/**
	 * Sets the object and its serialized form together so both describe the same detail.
	 */
	public void setDetail(TVEntryDetail detailObject)
	{
		cachedDetail=detailObject;		
		xmlDetail=TVEntryDetail.serialize(detailObject);
	}
	
	public TVEntryDetail getDetail()
	{
		// Deserializes only once; later calls return the same object.
		if (cachedDetail==null)
		{
			cachedDetail=TVEntryDetail.deserialize(xmlDetail);
		}
		return cachedDetail;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String name) {
		this.title = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date start_date) {
		this.startDate = start_date;
	}
	public boolean isNotified() {
		return notified;
	}

	public void setNotified(boolean notified) {
		this.notified = notified;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}	
	
	/**
	 * Both bounds are exclusive: at exactly the start or stop millisecond the result is false.
	 */
	public static boolean IsShowRunning(long startMilisecond, long stopMilisecond) {
		Calendar now = Calendar.getInstance();
		Calendar streamEnd = Calendar.getInstance();
		streamEnd.setTime(new Date(stopMilisecond));
		Calendar streamStart = Calendar.getInstance();
		streamStart.setTime(new Date(startMilisecond));
		if (now.after(streamStart) && now.before(streamEnd))
			return true;
		return false;
	}

	/**
	 * Percent of elapsed time, not clamped: with start 20:00, stop 21:00 and now 20:15, 900000 *
	 * 100 / 3600000 = 25; before the start it is negative and after the stop above 100. The
	 * product is formed as a long before the cast, and stop must differ from start because the
	 * range is the divisor.
	 */
	public static int CalculateProgress(long startMilisecond, long stopMilisecond) {
		Calendar now = Calendar.getInstance();
		Calendar streamEnd = Calendar.getInstance();
		streamEnd.setTime(new Date(stopMilisecond));
		Calendar streamStart = Calendar.getInstance();
		streamStart.setTime(new Date(startMilisecond));
		long range = streamEnd.getTimeInMillis() - streamStart.getTimeInMillis();
		long toCurrent = now.getTimeInMillis() - streamStart.getTimeInMillis();
		return (int)(toCurrent * 100 / range);
	}

	public static int CalculateProgress(Date startDate, Date stopDate) {
		return CalculateProgress(startDate.getTime(), stopDate.getTime());
	}
}
