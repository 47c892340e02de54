/*
 * Builds TVEntry objects for one channel from streamed XML events, reading every value from
 * element attributes and never from text content. startElement creates a new entry and detail when
 * a "pr" element opens, and creates crew, link, country or image objects from their own
 * attributes. endElement adds those child objects to the current detail and appends the finished
 * entry on the closing "pr". The temp fields carry state from one callback to the next, so child
 * elements must sit inside a program element. getResult hands back the list once the parse ends.
 */
package com.cylevel.tvprogram.datahandling;

import android.util.Log;

import com.cylevel.tvprogram.TVEntry;
import com.cylevel.tvprogram.TVEntryCountry;
import com.cylevel.tvprogram.TVEntryCrew;
import com.cylevel.tvprogram.TVEntryDetail;
import com.cylevel.tvprogram.TVEntryImage;
import com.cylevel.tvprogram.TVEntryLink;
import com.cylevel.tvprogram.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BuiltInDataHandler extends DefaultHandler
{
	// TAGS - entries
	private static final String TAGS_DETAIL_IMAGE_COPYRIGHT="ic";
	private static final String TAGS_DETAIL_IMAGE_TITLE="it";
	private static final String TAGS_DETAIL_IMAGE_URL="iu";
	private static final String TAGS_DETAIL_LINK_TYPE = "lt";
	private static final String TAGS_DETAIL_LINK_URL = "ll";
	private static final String TAGS_DETAIL_LINK_DESCRIPTION = "ld";
	private static final String TAGS_DETAIL_SIGN_LANGUAGE = "sl";
	private static final String TAGS_DETAIL_SUBTITLES_HIDDEN = "hs";
	private static final String TAGS_DETAIL_SUBTITLES_REGULAR = "su";			
	private static final String TAGS_DETAIL_AIR_LIVE = "lv";
	private static final String TAGS_DETAIL_AIR_RERUN = "rr";
	private static final String TAGS_DETAIL_AIR_PREMIERE = "pm";
	private static final String TAGS_DETAIL_AIR_TIP = "ti";
	private static final String TAGS_DETAIL_SERIES_EPIZODE_NUMBER = "pn";
	private static final String TAGS_DETAIL_SERIES_EPIZODE_NAME = "pt";
	private static final String TAGS_DETAIL_SERIES_EPIZODE_DESCRIPTION = "pd";
	private static final String TAGS_DETAIL_DATA_ID = "id";
	private static final String TAGS_DETAIL_IMAGE="im";
	private static final String TAGS_DETAIL_LINK= "li";
	private static final String TAGS_DETAIL_COUNTRY = "co"; 
	private static final String TAGS_DETAIL_COUNTRY_CODE= "oc";
	private static final String TAGS_DETAIL_COUNTRY_NAME = "on";
	private static final String TAGS_DETAIL_AUDIO_QUALITY = "aq";
	private static final String TAGS_DETAIL_VIDEO_QUALITY = "vq";
	private static final String TAGS_DETAIL_VIDEO_RATIO ="ro";
	private static final String TAGS_DETAIL_VIDEO_BLACK_WHITE = "bw";
	private static final String TAGS_DETAIL_YEAR = "yr";
	private static final String TAGS_DETAIL_RATING = "rt";
	private static final String TAGS_DETAIL_SERIES_ID = "si";
	private static final String TAGS_DETAIL_CREW="cr";
	private static final String TAGS_DETAIL_CREW_NAME="cm";
	private static final String TAGS_DETAIL_CREW_ROLE_TYPE="ct";
	private static final String TAGS_DETAIL_CREW_ROLE="cn";
	private static final String GENRE_TAG = "gr";
	private static final String PROGRAM_TAG = "pr";
	private static final String DESCRIPTION_TAG = "ds";
	private static final String DESCRIPTIONSHORT_TAG = "dt";
	private static final String START_TAG="st";
	private static final String END_TAG="et";
	private static final String TITLE_TAG="tt";	
	
	private static final String TAG = "TVDataHandler";
	
	/**
	 * Static, so one formatter is shared by every handler; the pattern expects twelve digits: four
	 * of year, then two each of month, day, hour and minute.
	 */
	private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");		
	private StringBuffer stringBuffer = null;	
	private TVEntryDetail tempDetailEntry;
	private TVEntryCrew tempCrew;
	private TVEntryCountry tempCountry;
	private TVEntryLink tempLink;
	private TVEntry tempEntry;
	private TVEntryImage tempImage;
	/**
	 * Grows for the life of the handler and is never cleared, so a second document parsed with the
	 * same instance appends to the first one's entries.
	 */
	private List<TVEntry> entries = new ArrayList<TVEntry>();
	private String channelId;
	
	/**
	 * The channel id is stamped on every entry built; setting GMT here changes the shared static
	 * formatter, so every instance parses times as GMT.
	 */
	public BuiltInDataHandler(String channelId){
		this.channelId = channelId;
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Attributes.getValue returns null for an absent attribute, so missing crew fields stay
		// null; the object is only attached to the detail when the element closes.
		if(localName.equals(TAGS_DETAIL_CREW)){
			tempCrew = new TVEntryCrew();
			tempCrew.Na = attributes.getValue(TAGS_DETAIL_CREW_NAME);
			tempCrew.Ro = attributes.getValue(TAGS_DETAIL_CREW_ROLE);
			tempCrew.RT = attributes.getValue(TAGS_DETAIL_CREW_ROLE_TYPE);
		}
		else if(localName.equals(TAGS_DETAIL_LINK)){
			tempLink = new TVEntryLink();
			tempLink.Ld = attributes.getValue(TAGS_DETAIL_LINK_DESCRIPTION);
			tempLink.Lt = attributes.getValue(TAGS_DETAIL_LINK_TYPE);
			tempLink.Ll = attributes.getValue(TAGS_DETAIL_LINK_URL);
		}
		else if(localName.equals(TAGS_DETAIL_COUNTRY)){
			tempCountry= new TVEntryCountry();
			tempCountry.Name = attributes.getValue(TAGS_DETAIL_COUNTRY_NAME);
			tempCountry.Code = attributes.getValue(TAGS_DETAIL_COUNTRY_CODE);
		}
		else if(localName.equals(TAGS_DETAIL_IMAGE)){
			tempImage = new TVEntryImage();
			tempImage.Ur = attributes.getValue(TAGS_DETAIL_IMAGE_URL);
			tempImage.Ti = attributes.getValue(TAGS_DETAIL_IMAGE_TITLE);
			tempImage.Co = attributes.getValue(TAGS_DETAIL_IMAGE_COPYRIGHT);				
		}
		else if (localName.equals(PROGRAM_TAG)) {
			tempEntry = new TVEntry();
			tempDetailEntry = new TVEntryDetail();
			tempEntry.setKanalId(channelId);
			tempEntry.setDescription(attributes.getValue(DESCRIPTION_TAG));
			tempEntry.setShortDescription(attributes.getValue(DESCRIPTIONSHORT_TAG));
			tempDetailEntry.Yr = attributes.getValue(TAGS_DETAIL_YEAR);
			tempDetailEntry.Ra = attributes.getValue(TAGS_DETAIL_RATING);
			tempDetailEntry.VRt = attributes.getValue(TAGS_DETAIL_VIDEO_RATIO);
			tempDetailEntry.VQ = attributes.getValue(TAGS_DETAIL_VIDEO_QUALITY);
			tempDetailEntry.SId = attributes.getValue(TAGS_DETAIL_SERIES_ID);
			tempDetailEntry.AQ = attributes.getValue(TAGS_DETAIL_AUDIO_QUALITY);			
			tempDetailEntry.SET = attributes.getValue(TAGS_DETAIL_SERIES_EPIZODE_NAME);
			tempDetailEntry.SED = attributes.getValue(TAGS_DETAIL_SERIES_EPIZODE_DESCRIPTION);
			tempDetailEntry.SEN = attributes.getValue(TAGS_DETAIL_SERIES_EPIZODE_NUMBER);
			// Flags are set only when the attribute is present, and any text other than "true" in
			// any case gives false: "TRUE" gives true, while "yes" or "1" gives false.
			if (attributes.getValue(TAGS_DETAIL_VIDEO_BLACK_WHITE) != null)
				tempDetailEntry.VBW = attributes.getValue(TAGS_DETAIL_VIDEO_BLACK_WHITE).equalsIgnoreCase("true");
			if (attributes.getValue(TAGS_DETAIL_SUBTITLES_REGULAR) != null)
				tempDetailEntry.SR = attributes.getValue(TAGS_DETAIL_SUBTITLES_REGULAR).equalsIgnoreCase("true");
			if (attributes.getValue(TAGS_DETAIL_AIR_LIVE) != null)
				tempDetailEntry.AL = attributes.getValue(TAGS_DETAIL_AIR_LIVE).equalsIgnoreCase("true");
			if (attributes.getValue(TAGS_DETAIL_AIR_RERUN) != null)
				tempDetailEntry.AR = attributes.getValue(TAGS_DETAIL_AIR_RERUN).equalsIgnoreCase("true");
			if (attributes.getValue(TAGS_DETAIL_AIR_PREMIERE) != null)
				tempDetailEntry.AP = attributes.getValue(TAGS_DETAIL_AIR_PREMIERE).equalsIgnoreCase("true");
			if (attributes.getValue(TAGS_DETAIL_AIR_TIP) != null)
				tempDetailEntry.AT = attributes.getValue(TAGS_DETAIL_AIR_TIP).equalsIgnoreCase("true");
			if (attributes.getValue(TAGS_DETAIL_SIGN_LANGUAGE) != null)
				tempDetailEntry.SL = attributes.getValue(TAGS_DETAIL_SIGN_LANGUAGE).equalsIgnoreCase("true");
			if (attributes.getValue(TAGS_DETAIL_SUBTITLES_HIDDEN) != null)
				tempDetailEntry.SH = attributes.getValue(TAGS_DETAIL_SUBTITLES_HIDDEN).equalsIgnoreCase("true");
			tempDetailEntry.DId = attributes.getValue(TAGS_DETAIL_DATA_ID);
			tempEntry.setTitle(attributes.getValue(TITLE_TAG));
			// Genre is parsed only when the value is not empty; a non-numeric value throws
			// NumberFormatException outside the try below, so it leaves startElement and stops the
			// parse.
			if (!Util.isEmpty(attributes.getValue(GENRE_TAG)))
				tempEntry.setGenre(Integer.parseInt(attributes.getValue(GENRE_TAG)));
			// Both dates share one try, so if the start value fails to parse, the stop date is not
			// set either; the error is only logged and the entry is still added later without it.
			try{
				tempEntry.setStartDate(simpleDateFormat.parse(attributes.getValue(START_TAG)));	
				tempEntry.setStopDate(simpleDateFormat.parse(attributes.getValue(END_TAG)));
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Error while parsing date from XML. "+ e.getMessage());
			}
		}
	}
	
	/**
	 * Empty on purpose: text between tags is dropped, because all data arrives in attributes.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
	}
	
	/**
	 * Lists are created on the first matching child, so a program with no crew, links, countries
	 * or images keeps those fields null rather than empty.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(localName.equals(TAGS_DETAIL_CREW)){
			// Uses the detail created by the last program start; a crew element before any "pr"
			// finds tempDetailEntry null and throws.
			if(tempDetailEntry.Cr == null)
				tempDetailEntry.Cr = new ArrayList<TVEntryCrew>();
			tempDetailEntry.Cr.add(tempCrew);
		}
		
		else if(localName.equals(TAGS_DETAIL_LINK)){
			if(tempDetailEntry.Li == null)
				tempDetailEntry.Li = new ArrayList<TVEntryLink>();
			tempDetailEntry.Li.add(tempLink);				
		}
		
		else if (localName.equals(TAGS_DETAIL_COUNTRY)){
			if(tempDetailEntry.Co == null)
				tempDetailEntry.Co = new ArrayList<TVEntryCountry>();
			tempDetailEntry.Co.add(tempCountry);
		}
		
		else if (localName.equals(TAGS_DETAIL_IMAGE)) {
			if(tempDetailEntry.Im == null)
				tempDetailEntry.Im = new ArrayList<TVEntryImage>();
			tempDetailEntry.Im.add(tempImage);
		}
		
		else if (localName.equals(PROGRAM_TAG)) // for pr (program)
		{
			// The entry is only complete here, after all its child elements have closed and been
			// added to the detail.
			tempEntry.setDetail(tempDetailEntry);
			entries.add(tempEntry);	
		}			
	}
	
	/**
	 * Returns the handler's own list rather than a copy, so it should be read once the parser has
	 * finished.
	 */
	public List<TVEntry> getResult() {
		return entries;
	}

}
