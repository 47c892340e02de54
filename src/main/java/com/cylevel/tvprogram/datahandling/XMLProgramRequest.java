/*
 * Downloads one channel's programme data over HTTPS and parses it into TVEntry objects.
 * getTVProgram first checks device registration, then builds a URL from the channel id and device
 * id. It streams the response, after undoing gzip or deflate compression, through a SAX reader
 * into a TVDataHandler and returns that handler's list. readInputStreamAsString separately
 * collects any stream into a String.
 */
package com.cylevel.tvprogram.datahandling;

import android.util.Log;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.Channel;
import com.cylevel.tvprogram.GlobalPreferences;
import com.cylevel.tvprogram.TVEntry;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XMLProgramRequest
{
   public static String BASE_URL = "http://www.tvguide.example/";
   public static String BASE_DUMP_URL = "http://www.tvguide.example/DumpUpload.aspx";
   /**
    * Prefix of the channel data request built in getTVProgram; it is public and non-final, so
    * other code can reassign it before a request.
    */
   public static String BASE_SECURE_URL = "https://www.tvguide.example/";
   public static boolean ALLOW_ALL_CERTIFICATES = false;
   
   /**
    * Blocks on network I/O until the whole response is parsed. It returns an empty list when the
    * device is not registered, and otherwise returns the parsed entries or throws.
    */
   public List<TVEntry> getTVProgram(Channel channel) throws Exception
   {
      GlobalPreferences gp = new GlobalPreferences(App.getAppContext());
      HttpURLConnection connection = null;
      
      try
      {
         // Returns before any network access, so the caller cannot tell an unregistered device
         // from a channel with no programmes.
         if (!App.CheckDeviceRegistration())
            return new ArrayList<TVEntry>();
         
         // The channel id is URL-encoded, so an id of "a b" becomes "a+b". The device id is
         // appended without encoding.
         String urlString = BASE_SECURE_URL + "data/channel/" +  URLEncoder.encode(channel.getId(), "UTF-8") + "?deviceId=" + gp.getTivikoId();   
         Log.d("tvguide", "Data url: " + urlString);
         URL url = new URL(urlString);   
         
         SAXParserFactory parserFactor = SAXParserFactory.newInstance();
         SAXParser parser = parserFactor.newSAXParser();
         XMLReader xmlreader = parser.getXMLReader();
         TVDataHandler handler = new TVDataHandler(channel.getId());
         xmlreader.setContentHandler(handler);
         // external entities in downloaded data resolve to nothing
         xmlreader.setEntityResolver(new EntityResolver()
         {
            @Override
            public InputSource resolveEntity(String publicId, String systemId)
            {
               return new InputSource(new StringReader(""));
            }
         });

         InputSource inputSource;
         
         connection = (HttpURLConnection)url.openConnection();
         // This is a static setting, so it changes redirect handling for every HttpURLConnection
         // in the process, not just this one.
         HttpURLConnection.setFollowRedirects(true);
         
         // Must come before getContentEncoding, which sends the request; request properties cannot
         // be changed once the connection is open.
         connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
         
         // Both advertised encodings are unwrapped before parsing.
         if ("gzip".equalsIgnoreCase(connection.getContentEncoding()))
         {
            inputSource = new InputSource(new GZIPInputStream(connection.getInputStream()));
         }
         else if ("deflate".equalsIgnoreCase(connection.getContentEncoding()))
         {
            inputSource = new InputSource(new InflaterInputStream(connection.getInputStream()));
         }
         else
         {
            inputSource = new InputSource(connection.getInputStream());
         }
         
         // Pulls the stream to its end, with the handler filling its list as elements open and
         // close.
         xmlreader.parse(inputSource);
         
         return handler.getResult();
         
      }
      catch (Exception ex)
      {
         // The error is logged and rethrown so the caller sees the failure; the finally block
         // still disconnects.
         Log.e("TvGuide", "Error fetching XML data", ex);
         throw ex;
      }
      finally
      {
         // Releases the connection and its stream, also when parsing fails.
         if (connection != null)
            connection.disconnect();
      }
   }
   
   /**
    * Reads one byte at a time through a buffer until end of stream. It decodes the bytes with the
    * platform default charset and leaves closing the stream to the caller.
    */
   public static String readInputStreamAsString(InputStream in) throws IOException
   {
      
      BufferedInputStream bis = new BufferedInputStream(in);
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      int result = bis.read();
      while (result != -1)
      {
         byte b = (byte) result;
         buf.write(b);
         result = bis.read();
      }
      return buf.toString();
   }
}
