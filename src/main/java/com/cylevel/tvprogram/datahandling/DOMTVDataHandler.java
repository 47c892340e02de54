/*
 * Parses a whole listing string into a DOM tree and builds one TVEntry per "pr" element, stamped
 * with the channel given to the constructor. For each program, its attributes are matched by name
 * onto the entry and its detail, and its direct child elements (crew, link, image, country) become
 * objects in the detail's lists. Those lists are always created, so they are empty rather than
 * null when a program has no children. Any exception during parsing discards every entry built so
 * far and returns an empty list. Each call returns a new list, and the entries field is not used.
 */
package com.cylevel.tvprogram.datahandling;

import com.cylevel.tvprogram.TVEntry;
import com.cylevel.tvprogram.TVEntryCountry;
import com.cylevel.tvprogram.TVEntryCrew;
import com.cylevel.tvprogram.TVEntryDetail;
import com.cylevel.tvprogram.TVEntryImage;
import com.cylevel.tvprogram.TVEntryLink;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DOMTVDataHandler {
	
	//TAGS - entries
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
	private static final String TAGS_DETAIL_RATING_VALUE = "rv";
	private static final String TAGS_DETAIL_RATING_ID = "ri";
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
	 * Static and shared by all instances; the constructor sets it to GMT, and it reads
	 * twelve-digit year, month, day, hour and minute values.
	 */
	private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
	private String tempVal = null;
	private TVEntryDetail tempDetailEntry;
	private TVEntryCrew tempCrew;
	private TVEntryLink tempLink;
	private TVEntryCountry tempCountry;
	private TVEntry tempEntry;
	private TVEntryImage tempImage;
	private List<TVEntry> entries = new ArrayList<TVEntry>();
	private String channelId;
	
	public DOMTVDataHandler(String channelId){
		this.channelId = channelId;
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Returns a fresh list on every call, holding the programs in document order or nothing at all
	 * if any step throws.
	 */
	public ArrayList<TVEntry> parse(String xml){
		ArrayList<TVEntry> result = new ArrayList<TVEntry>();
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// These two features stop the parser from fetching or inlining external entities that
			// the document refers to; a factory that rejects them throws
			// ParserConfigurationException, which is caught just below.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e) {
			// parser does not support these features; it then resolves no external entities itself
		}
		DocumentBuilder dBuilder;
		Document doc = null;
		try {
			dBuilder = dbFactory.newDocumentBuilder();
			// The string is encoded to UTF-8 bytes before parsing; a null xml throws
			// NullPointerException here, which the outer catch turns into an empty result.
			doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
			doc.getDocumentElement().normalize();
			// Matches "pr" elements at any depth below the root and lists them in document order,
			// so nesting does not hide a program.
			NodeList nList = doc.getElementsByTagName(PROGRAM_TAG);
			for (int temp = 0; temp < nList.getLength(); temp++) {

				Node nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
			
					NamedNodeMap nnm = nNode.getAttributes();
					// A new entry and detail per program; all four child lists are created up
					// front so later adds never meet null.
					tempEntry = new TVEntry();
					tempEntry.setKanalId(channelId);
					tempDetailEntry = new TVEntryDetail();
					tempDetailEntry.Cr = new ArrayList<TVEntryCrew>();
					tempDetailEntry.Co = new ArrayList<TVEntryCountry>();
					tempDetailEntry.Im = new ArrayList<TVEntryImage>();
					tempDetailEntry.Li = new ArrayList<TVEntryLink>();
					// Attribute order in a NamedNodeMap is not document order, so each name is
					// tested on its own; names outside this chain are ignored.
					for (int i = 0; i < nnm.getLength(); i++) {
						Node attr = nnm.item(i);
						if (attr.getNodeName().compareTo(START_TAG) == 0) {
						    // An unparseable date throws ParseException, which is not caught per
						    // attribute: it ends the whole parse, so one bad "st" value among 100
						    // programs returns an empty list.
						    tempEntry.setStartDate(simpleDateFormat.parse(attr.getTextContent()));
						}
						else if (attr.getNodeName().compareTo(END_TAG) == 0){
							tempEntry.setStopDate(simpleDateFormat.parse(attr.getTextContent()));
						}
					
						else if (attr.getNodeName().compareTo(TITLE_TAG) == 0)
							tempEntry.setTitle(attr.getTextContent());
					
						else if (attr.getNodeName().compareTo(GENRE_TAG) == 0)
							tempEntry.setGenre(Integer.parseInt(attr.getTextContent()));
					
						else if (attr.getNodeName().compareTo(DESCRIPTION_TAG) == 0)
							tempEntry.setDescription(attr.getTextContent());
						
						else if (attr.getNodeName().compareTo(DESCRIPTIONSHORT_TAG) == 0)
							tempEntry.setShortDescription(attr.getTextContent());
						
						else if (attr.getNodeName().compareTo(TAGS_DETAIL_YEAR) == 0)
							tempDetailEntry.Yr = attr.getTextContent();
					
						else if (attr.getNodeName().compareTo(TAGS_DETAIL_RATING) == 0)
							tempDetailEntry.Ra = attr.getTextContent();

						else if (attr.getNodeName().compareTo(TAGS_DETAIL_VIDEO_RATIO) == 0)
							tempDetailEntry.VRt = attr.getTextContent();
					
						else if (attr.getNodeName().compareTo(TAGS_DETAIL_VIDEO_QUALITY) == 0)
							tempDetailEntry.VQ = attr.getTextContent();
						
						else if (attr.getNodeName().compareTo(TAGS_DETAIL_SERIES_ID) == 0)
							tempDetailEntry.SId = attr.getTextContent();

						else if (attr.getNodeName().compareTo(TAGS_DETAIL_AUDIO_QUALITY) == 0)
							tempDetailEntry.AQ = attr.getTextContent();
					
						else if (attr.getNodeName().compareTo(TAGS_DETAIL_SERIES_EPIZODE_NAME) == 0)
							tempDetailEntry.SET = attr.getTextContent();

						else if (attr.getNodeName().compareTo(TAGS_DETAIL_SERIES_EPIZODE_DESCRIPTION) == 0)
							tempDetailEntry.SED = attr.getTextContent();

						else if (attr.getNodeName().compareTo(TAGS_DETAIL_SERIES_EPIZODE_NUMBER) == 0)
							tempDetailEntry.SEN = attr.getTextContent();
					
						else if (attr.getNodeName().compareTo(TAGS_DETAIL_VIDEO_BLACK_WHITE) == 0)
							tempDetailEntry.VBW = attr.getTextContent().equalsIgnoreCase("true");
					
						else if (attr.getNodeName().compareTo(TAGS_DETAIL_SUBTITLES_REGULAR) == 0)
							tempDetailEntry.SR = attr.getTextContent().equalsIgnoreCase("true");
					
						else if (attr.getNodeName().compareTo(TAGS_DETAIL_AIR_LIVE) == 0)
							tempDetailEntry.AL = attr.getTextContent().equalsIgnoreCase("true");
					
						else if (attr.getNodeName().compareTo(TAGS_DETAIL_AIR_RERUN) == 0)
							tempDetailEntry.AR = attr.getTextContent().equalsIgnoreCase("true");
					
						else if (attr.getNodeName().compareTo(TAGS_DETAIL_AIR_PREMIERE) == 0)
							tempDetailEntry.AP = attr.getTextContent().equalsIgnoreCase("true");
					
						else if (attr.getNodeName().compareTo(TAGS_DETAIL_AIR_TIP) == 0)
							tempDetailEntry.AT = attr.getTextContent().equalsIgnoreCase("true");
					
						else if (attr.getNodeName().compareTo(TAGS_DETAIL_SIGN_LANGUAGE) == 0)
							tempDetailEntry.SL = attr.getTextContent().equalsIgnoreCase("true");

						else if (attr.getNodeName().compareTo(TAGS_DETAIL_SUBTITLES_HIDDEN) == 0)
							tempDetailEntry.SH = attr.getTextContent().equalsIgnoreCase("true");
						
						else if (attr.getNodeName().compareTo(TAGS_DETAIL_DATA_ID) == 0)
							tempDetailEntry.DId = attr.getTextContent();
						
						else if (attr.getNodeName().compareTo(TAGS_DETAIL_RATING_ID) == 0)
							tempDetailEntry.RI = attr.getTextContent();
						
						else if (attr.getNodeName().compareTo(TAGS_DETAIL_RATING_VALUE) == 0)
							tempDetailEntry.RV = Double.parseDouble(attr.getTextContent());
						
					}
					// Crew, links, images and countries are child elements of the program, each read
					// from its own attributes.
					NodeList nl = nNode.getChildNodes();
					// getChildNodes covers only direct children; whitespace text between child
					// tags is skipped by the element-type check.
					for (int j=0; j<nl.getLength(); j++){
						Node cnode = nl.item(j);
						if (cnode.getNodeType() != Node.ELEMENT_NODE) continue;
						// Crew attributes that are missing leave the matching field unset; the
						// object is still added to the list.
						if (cnode.getNodeName().compareTo(TAGS_DETAIL_CREW) == 0){
							TVEntryCrew tvCrew = new TVEntryCrew();
							NamedNodeMap cnnm = cnode.getAttributes();
							for (int k = 0; k < cnnm.getLength(); k++) {
								Node cattr = cnnm.item(k);
								if (cattr.getNodeName().compareTo(TAGS_DETAIL_CREW_NAME) == 0)
									tvCrew.Na = cattr.getTextContent();
								else if (cattr.getNodeName().compareTo(TAGS_DETAIL_CREW_ROLE) == 0)
									tvCrew.Ro = cattr.getTextContent();
								else if (cattr.getNodeName().compareTo(TAGS_DETAIL_CREW_ROLE_TYPE) == 0)
									tvCrew.RT = cattr.getTextContent();
							}
							// Added after all its attributes are read, so the list holds one crew
							// object per crew element, in document order.
							tempDetailEntry.Cr.add(tvCrew);
						}

						// A plain if, not part of an else-if chain, so it is tested even after an earlier
						// branch matched; names are distinct so only one ever fires.
						if (cnode.getNodeName().compareTo(TAGS_DETAIL_LINK) == 0){
							TVEntryLink tvLnk = new TVEntryLink();
							NamedNodeMap lnnm = cnode.getAttributes();
							for (int k = 0; k < lnnm.getLength(); k++) {
								Node lattr = lnnm.item(k);
								if (lattr.getNodeName().compareTo(TAGS_DETAIL_LINK_DESCRIPTION) == 0)
									tvLnk.Ld = lattr.getTextContent();
								else if (lattr.getNodeName().compareTo(TAGS_DETAIL_LINK_URL) == 0)
									tvLnk.Ll = lattr.getTextContent();
								else if (lattr.getNodeName().compareTo(TAGS_DETAIL_LINK_TYPE) == 0)
									tvLnk.Lt = lattr.getTextContent();
							}
							// Duplicate link elements give duplicate list entries; nothing merges
							// them.
							tempDetailEntry.Li.add(tvLnk);
						}
						if (cnode.getNodeName().compareTo(TAGS_DETAIL_IMAGE) == 0){
							TVEntryImage tvImg = new TVEntryImage();
							NamedNodeMap imnnm = cnode.getAttributes();
							for (int k = 0; k < imnnm.getLength(); k++) {
								Node imattr = imnnm.item(k);
								if (imattr.getNodeName().compareTo(TAGS_DETAIL_IMAGE_COPYRIGHT) == 0)
									tvImg.Co = imattr.getTextContent();
								else if (imattr.getNodeName().compareTo(TAGS_DETAIL_IMAGE_TITLE) == 0)
									tvImg.Ti = imattr.getTextContent();
								else if (imattr.getNodeName().compareTo(TAGS_DETAIL_IMAGE_URL) == 0)
									tvImg.Ur = imattr.getTextContent();
							}
							tempDetailEntry.Im.add(tvImg);
						}
						// Only code and name are read for a country; a country element with
						// neither still adds an empty object.
						if (cnode.getNodeName().compareTo(TAGS_DETAIL_COUNTRY) == 0){
							TVEntryCountry tvCountr = new TVEntryCountry();
							NamedNodeMap cnnm = cnode.getAttributes();
							for (int k = 0; k < cnnm.getLength(); k++) {
								Node cattr = cnnm.item(k);
								if (cattr.getNodeName().compareTo(TAGS_DETAIL_COUNTRY_CODE) == 0)
									tvCountr.Code = cattr.getTextContent();
								else if (cattr.getNodeName().compareTo(TAGS_DETAIL_COUNTRY_NAME) == 0)
									tvCountr.Name = cattr.getTextContent();
							}
							tempDetailEntry.Co.add(tvCountr);
						}
					}
					// The detail is attached only after both the attribute loop and the child loop
					// are done, so the entry goes into the result complete.
					tempEntry.setDetail(tempDetailEntry);
					result.add(tempEntry);
				}
			}

		}
		catch (Exception e){

			// Replacing the partly filled list means the caller never sees half a document: any
			// failure, such as a bad genre, rating value or date in one program, empties the whole
			// result.
			result = new ArrayList<TVEntry>();
			e.printStackTrace();

		}
		// Never null, so callers can iterate without a check, but they cannot tell an empty
		// listing from a failed parse.
		return result;
	}

}
