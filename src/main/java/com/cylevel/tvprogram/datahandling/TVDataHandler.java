/*
 * Turns one channel's XML programme listing into a list of TVEntry objects as a SAX handler. Every
 * value is read from element attributes, and text content is ignored. A "pr" element starts a new
 * entry with its detail record. The crew, link, country and image elements that follow are each
 * built from their own attributes and attached to that detail record when they close. When the
 * "pr" element closes, the finished entry is appended to the list that getResult returns.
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

public class TVDataHandler extends DefaultHandler
{
   private final static String TAG = "TVDataHandler";
   /**
    * Not read or written by any method shown here.
    */
   private StringBuffer    stringBuffer = null;
   /**
    * Programme entry being filled between the start and end of a "pr" element; each new "pr" start
    * replaces it.
    */
   private TVEntry            tempEntry;
    
   /**
    * Detail record of the current programme; child elements are appended to its lists until the
    * programme's end tag attaches it to tempEntry.
    */
   private TVEntryDetail tempDetailEntry;
   /**
    * The four child holders are each created and filled entirely at the child's start tag, then
    * added to a detail list at its end tag; all of a child's data comes from attributes.
    */
   private TVEntryCrew tempCrew;
   private TVEntryLink tempLink;
   private TVEntryCountry tempCountry;
   private TVEntryImage tempImage;

   // XML detailed nodes
   private final static String TAGS_DETAIL_CREW = "cr";
   /**
    * Attribute names are looked up with Attributes.getValue by exact name, so case matters; a
    * missing attribute yields null, which is stored as is.
    */
   private final static String TAGS_DETAIL_CREW_NAME = "cm";
   private final static String TAGS_DETAIL_CREW_ROLE = "cn";
   private final static String TAGS_DETAIL_CREW_ROLE_TYPE = "ct";
   
   private final static String TAGS_DETAIL_LINK = "li";
   private final static String TAGS_DETAIL_LINK_TYPE = "lt";
   private final static String TAGS_DETAIL_LINK_DESCRIPTION = "ld";
   private final static String TAGS_DETAIL_LINK_URL = "ll";
   
   private final static String TAGS_DETAIL_IMAGE = "im";
   private final static String TAGS_DETAIL_IMAGE_URL = "iu";
   private final static String TAGS_DETAIL_IMAGE_TITLE = "it";
   private final static String TAGS_DETAIL_IMAGE_COPYRIGHT = "ic";
   
   private final static String TAGS_DETAIL_COUNTRY = "co";
   private final static String TAGS_DETAIL_COUNTRY_NAME = "on";
   private final static String TAGS_DETAIL_COUNTRY_CODE = "oc";
   
   private final static String TAGS_DETAIL_AUDIO_QUALITY = "aq";
   private final static String TAGS_DETAIL_AIR_LIVE = "lv";
   private final static String TAGS_DETAIL_AIR_RERUN = "rr";
   private final static String TAGS_DETAIL_AIR_PREMIERE = "pm";
   private final static String TAGS_DETAIL_AIR_TIP = "ti";
   private final static String TAGS_DETAIL_VIDEO_QUALITY = "vq";
   private final static String TAGS_DETAIL_VIDEO_RATIO = "ro";
   private final static String TAGS_DETAIL_VIDEO_BLACK_WHITE = "bw";
   private final static String TAGS_DETAIL_SERIES_ID = "si";
   private final static String TAGS_DETAIL_RATING = "rt";
   private final static String TAGS_DETAIL_YEAR = "yr";
   private final static String TAGS_DETAIL_DATA_ID = "id";
   private final static String TAGS_DETAIL_SUBTITLES_REGULAR = "su";
   private final static String TAGS_DETAIL_SUBTITLES_HIDDEN = "hs";
   private final static String TAGS_DETAIL_SIGN_LANGUAGE = "sl";
  
   private final static String TAGS_DETAIL_SERIES_EPIZODE_NAME = "pt";
   private final static String TAGS_DETAIL_SERIES_EPIZODE_NUMBER = "pn";
   private final static String TAGS_DETAIL_SERIES_EPIZODE_DESCRIPTION = "pd";
   
   
   /**
    * Element names are compared with String.equals on the local name, so only these exact
    * lower-case names are recognised.
    */
   private final static String PROGRAM_TAG = "pr";
   private final static String START_TAG = "st" ;
   private final static String END_TAG = "et" ;
   private final static String TITLE_TAG = "tt" ;
      
   private final static String DESCRIPTIONSHORT_TAG = "dt" ;
   private final static String DESCRIPTION_TAG = "ds" ;
   private final static String GENRE_TAG = "gr" ;
   
   /**
    * Twelve digits: four-digit year, then two digits each for month, day, hour and minute. The
    * formatter is static, so every handler instance shares this one object.
    */
   private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");

   private String channelId;
   /**
    * Entries are appended in document order as each programme element closes.
    */
   private List<TVEntry> entries = new ArrayList<TVEntry>();
   
   /**
    * channelId is stamped on every entry this handler creates, so one handler serves one channel's
    * document.
    */
   public TVDataHandler(String channelId)
   {
      this.channelId = channelId;
      // Timestamps are read as GMT rather than the device zone. Because the formatter is static,
      // this setting applies to all instances, and it is set again on each construction.
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
   }
   
   // all data is carried in attributes, text content is ignored
   @Override
   public void characters(char[] ch, int start, int length) {   }   
   
   /**
    * Dispatches on the element name: the four child elements each build a fresh holder object,
    * "pr" starts a new entry and detail record, and any other element is ignored. Each branch
    * returns, so only the first match runs.
    */
   @Override
   public void startElement(String namespaceURI, String localName,String qName, Attributes atts) throws SAXException
   {
         if (localName.equals(TAGS_DETAIL_CREW))
         {
            tempCrew = new TVEntryCrew();
            tempCrew.Na = atts.getValue(TAGS_DETAIL_CREW_NAME);
            tempCrew.Ro = atts.getValue(TAGS_DETAIL_CREW_ROLE);
            tempCrew.RT = atts.getValue(TAGS_DETAIL_CREW_ROLE_TYPE);
            return;
         }
         if (localName.equals(TAGS_DETAIL_LINK))
         {
            tempLink = new TVEntryLink();
            tempLink.Ld = atts.getValue(TAGS_DETAIL_LINK_DESCRIPTION);
            tempLink.Lt = atts.getValue(TAGS_DETAIL_LINK_TYPE);
            tempLink.Ll = atts.getValue(TAGS_DETAIL_LINK_URL);
            return;
         }
         if (localName.equals(TAGS_DETAIL_COUNTRY))
         {
            tempCountry = new TVEntryCountry();
            tempCountry.Name = atts.getValue(TAGS_DETAIL_COUNTRY_NAME);
            tempCountry.Code = atts.getValue(TAGS_DETAIL_COUNTRY_CODE);
            return;
         }
         if (localName.equals(TAGS_DETAIL_IMAGE))
         {
            tempImage = new TVEntryImage();
            tempImage.Ur = atts.getValue(TAGS_DETAIL_IMAGE_URL);
            tempImage.Ti = atts.getValue(TAGS_DETAIL_IMAGE_TITLE);
            tempImage.Co = atts.getValue(TAGS_DETAIL_IMAGE_COPYRIGHT);
            return;
         }
         // Creating both objects here is what lets the child elements that follow attach to this
         // programme rather than to the previous one.
         if (localName.equals(PROGRAM_TAG))
         {
            tempEntry = new TVEntry();
            tempDetailEntry = new TVEntryDetail();
            tempEntry.setKanalId(channelId);
            // short and long description
            tempEntry.setDescription(atts.getValue(DESCRIPTION_TAG));
            tempEntry.setShortDescription(atts.getValue(DESCRIPTIONSHORT_TAG));
            
            // detail tags
            tempDetailEntry.Yr = atts.getValue(TAGS_DETAIL_YEAR);
            tempDetailEntry.Ra = atts.getValue(TAGS_DETAIL_RATING);
            tempDetailEntry.VRt = atts.getValue(TAGS_DETAIL_VIDEO_RATIO);
            tempDetailEntry.VQ = atts.getValue(TAGS_DETAIL_VIDEO_QUALITY);
            tempDetailEntry.SId = atts.getValue(TAGS_DETAIL_SERIES_ID);
            tempDetailEntry.AQ = atts.getValue(TAGS_DETAIL_AUDIO_QUALITY);
            tempDetailEntry.SET = atts.getValue(TAGS_DETAIL_SERIES_EPIZODE_NAME);
            tempDetailEntry.SED = atts.getValue(TAGS_DETAIL_SERIES_EPIZODE_DESCRIPTION);
            tempDetailEntry.SEN = atts.getValue(TAGS_DETAIL_SERIES_EPIZODE_NUMBER);            
            // Each flag follows the same rule: the value "true" in any letter case gives true, any
            // other present value gives false, and an absent attribute leaves the field unchanged.
            if (atts.getValue(TAGS_DETAIL_VIDEO_BLACK_WHITE) != null)
            {
               tempDetailEntry.VBW = atts.getValue(TAGS_DETAIL_VIDEO_BLACK_WHITE).equalsIgnoreCase("true");
            }              
            if (atts.getValue(TAGS_DETAIL_SUBTITLES_REGULAR) != null)
            {
               tempDetailEntry.SR = atts.getValue(TAGS_DETAIL_SUBTITLES_REGULAR).equalsIgnoreCase("true");
            }                 
            if (atts.getValue(TAGS_DETAIL_AIR_LIVE) != null)
            {
               tempDetailEntry.AL = atts.getValue(TAGS_DETAIL_AIR_LIVE).equalsIgnoreCase("true");
            }                     
            if (atts.getValue(TAGS_DETAIL_AIR_RERUN) != null)
            {
               tempDetailEntry.AR = atts.getValue(TAGS_DETAIL_AIR_RERUN).equalsIgnoreCase("true");
            }                 
            if (atts.getValue(TAGS_DETAIL_AIR_PREMIERE) != null)
            {
               tempDetailEntry.AP = atts.getValue(TAGS_DETAIL_AIR_PREMIERE).equalsIgnoreCase("true");
            }                   
            if (atts.getValue(TAGS_DETAIL_AIR_TIP) != null)
            {
               tempDetailEntry.AT = atts.getValue(TAGS_DETAIL_AIR_TIP).equalsIgnoreCase("true");
            }
            if (atts.getValue(TAGS_DETAIL_SIGN_LANGUAGE) != null)
            {
               tempDetailEntry.SL = atts.getValue(TAGS_DETAIL_SIGN_LANGUAGE).equalsIgnoreCase("true");
            }
            if (atts.getValue(TAGS_DETAIL_SUBTITLES_HIDDEN) != null)
            {
               tempDetailEntry.SH = atts.getValue(TAGS_DETAIL_SUBTITLES_HIDDEN).equalsIgnoreCase("true");
            }
            tempDetailEntry.DId = atts.getValue(TAGS_DETAIL_DATA_ID);
            // END detail tags
            
            tempEntry.setTitle(atts.getValue(TITLE_TAG));
            
            // Genre is parsed only when the attribute is non-empty. A non-numeric value makes
            // parseInt throw NumberFormatException, which is not caught here and stops the whole
            // parse.
            if(!Util.isEmpty(atts.getValue(GENRE_TAG)))
            {
               tempEntry.setGenre(Integer.parseInt(atts.getValue(GENRE_TAG)));   
            }
            
            // Both dates share one try block. If the start value is missing or malformed, the stop
            // date is not attempted. If only the end value fails, the start date stays set. In
            // either case the error is logged and the entry is still added when "pr" closes.
            try
            {
               tempEntry.setStartDate(simpleDateFormat.parse(atts.getValue(START_TAG)));
               tempEntry.setStopDate(simpleDateFormat.parse(atts.getValue(END_TAG)));
            }
            catch (Exception e)
            {
               e.printStackTrace();
               Log.e(TAG, "Error while parsing date from XML. " + e.getMessage());
               
            }
            return;
         }
        
   }

   /**
    * For each child type, the detail list is created on first use and the holder built at the
    * start tag is appended. A programme with no children of a type keeps that list null.
    */
   @Override
   public void endElement(String uri, String localName, String name) throws SAXException
   {
      if (localName.equals(TAGS_DETAIL_CREW))
      {
         if (tempDetailEntry.Cr == null)
         {
            tempDetailEntry.Cr = new ArrayList<TVEntryCrew>();
         }
         tempDetailEntry.Cr.add(tempCrew);
         return;
      }
      if (localName.equals(TAGS_DETAIL_LINK))
      {
         if (tempDetailEntry.Li == null)
         {
            tempDetailEntry.Li = new ArrayList<TVEntryLink>();
         }
         tempDetailEntry.Li.add(tempLink);
         return;
      }
      if (localName.equals(TAGS_DETAIL_COUNTRY))
      {
         if (tempDetailEntry.Co == null)
         {
            tempDetailEntry.Co = new ArrayList<TVEntryCountry>();
         }
         tempDetailEntry.Co.add(tempCountry);
         return;
      }
      if (localName.equals(TAGS_DETAIL_IMAGE))
      {
         if (tempDetailEntry.Im == null)
         {
            tempDetailEntry.Im = new ArrayList<TVEntryImage>();
         }
         tempDetailEntry.Im.add(tempImage);
         return;
      }      
      // The detail record is attached only here, so an entry appears in the result only after its
      // closing "pr" tag.
      if (localName.equals(PROGRAM_TAG))
      {
         tempEntry.setDetail(this.tempDetailEntry);
         entries.add(tempEntry);
      }      
  
   }     
      
   /**
    * Returns the handler's own list, not a copy. Called before parsing ends, it holds only the
    * programmes closed so far.
    */
   public List<TVEntry> getResult()
   {
      
      return entries;
   }
}
