/*
 * Turns XML text returned by the O2 service into typed results. Every public method first builds a
 * DOM with generateDOM and then reads the text of the first matching element through getNodeValue
 * or getElementValue. Registration and record replies map the number in the first part1 element to
 * an enum. Quota and recording-list replies count as valid only when the first returnCode text is
 * "0". User validation checks whether the first valid element reads "true". A static date
 * formatter is created on first use, kept across calls and used to read recording dates.
 */
package com.cylevel.tvprogram.o2;

import com.cylevel.tvprogram.o2.dto.O2Quota;
import com.cylevel.tvprogram.o2.dto.O2RecordingListItem;
import com.cylevel.tvprogram.o2.responses.O2ProgrammeListResponse;
import com.cylevel.tvprogram.o2.responses.O2QuotaResponse;
import com.cylevel.tvprogram.o2.responses.O2RecordResultEnum;
import com.cylevel.tvprogram.o2.responses.O2RegisterResultEnum;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parser of O2 response XML results
 */
public class O2ResponseParser {

    /**
     * Starts null and is built lazily with the pattern yyyy-MM-dd'T'HH:mm:ss.SSSZ. Z expects an
     * RFC 822 offset such as +0100.
     */
    private static DateFormat programTimeFormatter;

    /**
     * Reads the integer in the first part1 element and maps it with
     * O2RegisterResultEnum.parseCode. Non-numeric text throws NumberFormatException, and a reply
     * without part1 throws a generic Exception.
     */
    public static O2RegisterResultEnum parseRegistrationResponse(String response) throws Exception {
        Document doc = generateDOM(response);

        NodeList nodes = doc.getElementsByTagName("part1");
        if (nodes != null && nodes.getLength() > 0) {
            return O2RegisterResultEnum.parseCode(Integer.parseInt(getNodeValue(nodes.item(0))));
        }

        throw new Exception("response not matched");
    }

    /**
     * Works like parseRegistrationResponse but maps the code with O2RecordResultEnum. The same
     * failure cases throw.
     */
    public static O2RecordResultEnum parseRecordResponse(String response) throws Exception {
        Document doc = generateDOM(response);

        NodeList nodes = doc.getElementsByTagName("part1");
        if (nodes != null && nodes.getLength() > 0) {
            return O2RecordResultEnum.parseCode(Integer.parseInt(getNodeValue(nodes.item(0))));
        }

        throw new Exception("response not matched");
    }

    /**
     * Builds a fresh factory and builder on every call, so no parser state carries over between
     * replies.
     */
    private static Document generateDOM(String response) throws FactoryConfigurationError,
                ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Leaves entity references as reference nodes instead of substituting their replacement
        // text.
        factory.setExpandEntityReferences(false);
        try {
            // reject DOCTYPE declarations to prevent external entity resolution
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
        DocumentBuilder db = factory.newDocumentBuilder();
        InputSource is = new InputSource();
        // Reads from a character stream, so an encoding named in the XML declaration is not used
        // to decode bytes.
        is.setCharacterStream(new StringReader(response));
        return db.parse(is);
    }

    /**
     * Has three outcomes that callers must handle. If returnCode is missing or not "0", it returns
     * a result marked invalid. If returnCode is "0" but part1 is missing or not an element, it
     * returns null. Otherwise it returns a valid result with a quota.
     */
    public static O2QuotaResponse parseQuota(String response) throws Exception {
        if (null == programTimeFormatter) {
            programTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        }

        O2QuotaResponse result = new O2QuotaResponse();

        Document doc = generateDOM(response);
        NodeList nodes = doc.getElementsByTagName("returnCode");
        // Only the first returnCode counts: text "0" marks the reply valid, while "5" or a missing
        // element marks it invalid.
        if (nodes != null && nodes.getLength() > 0 && "0".equals(getNodeValue(nodes.item(0)))) {
            result.setValid(true);

            nodes = doc.getElementsByTagName("part1");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element elem = (Element) node;

                    // Both numbers come from the first matching descendant of part1. A missing
                    // child throws NullPointerException in getElementValue, and non-numeric text
                    // throws NumberFormatException.
                    result.setQuota(new O2Quota());
                    result.getQuota().setAvailableSpaceMinutes(
                                Integer.parseInt(getElementValue(elem, "availableSpaceMinutes")));
                    result.getQuota().setQuotaMinutes(
                                Integer.parseInt(getElementValue(elem, "quotaMinutes")));
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            result.setValid(false);
        }

        return result;
    }

    /**
     * Parses the recording list response from O2
     */
    public static O2ProgrammeListResponse parseRecordingList(String response) throws Exception {
        // The formatter must exist before the date fields below are parsed.
        if (null == programTimeFormatter) {
            programTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        }

        O2ProgrammeListResponse result = new O2ProgrammeListResponse();

        Document doc = generateDOM(response);
        NodeList nodes = doc.getElementsByTagName("returnCode");
        if (nodes != null && nodes.getLength() > 0 && "0".equals(getNodeValue(nodes.item(0)))) {
            result.setValid(true);
            // A valid reply always gets a non-null item list, which stays empty when no programme
            // elements exist. An invalid reply does not set items.
            result.setItems(new ArrayList<O2RecordingListItem>());

            // getElementsByTagName searches all descendants, so programme elements at any depth
            // are collected in document order.
            nodes = doc.getElementsByTagName("programme");
            if (nodes != null && nodes.getLength() > 0) {
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        O2RecordingListItem item = new O2RecordingListItem();
                        Element elem = (Element) node;

                        // expireDate and startTime must match the formatter pattern. Otherwise
                        // parse throws ParseException and the whole list is lost, not just this
                        // item.
                        item.setExpireDate(programTimeFormatter.parse(getElementValue(elem,
                                    "expireDate")));
                        item.setGoNetChannel(getElementValue(elem, "goNetChannel"));
                        item.setProgrammeName(getElementValue(elem, "programmeName"));
                        item.setStartTime(programTimeFormatter.parse(getElementValue(elem,
                                    "startTime")));
                        item.setStatus(getElementValue(elem, "status"));
                        // Watched is true only when the watched text is exactly "true".
                        item.setWatched("true".equals(getElementValue(elem, "watched")));

                        // Only element nodes become items. Each one is appended in the same order
                        // as the programme elements.
                        result.getItems().add(item);
                    }
                }
            }
        } else {
            result.setValid(false);
        }

        return result;
    }

    /**
     * Returns true only when the first valid element's text is exactly "true". "TRUE", other text
     * or a missing element gives false.
     */
    public static boolean parseUserValidation(String response) throws Exception {
        if (null == programTimeFormatter) {
            programTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        }

        Document doc = generateDOM(response);
        NodeList nodes = doc.getElementsByTagName("valid");
        return nodes != null && nodes.getLength() > 0 && "true".equals(getNodeValue(nodes.item(0)));
    }

    /**
     * Takes the first descendant with the given tag and returns its first child's value, normally
     * its text. A missing or empty element throws NullPointerException, and a first child that is
     * an element yields null.
     */
    private static String getElementValue(Element elem, String name) {
        Element child = (Element) elem.getElementsByTagName(name).item(0);
        return child.getChildNodes().item(0).getNodeValue();
    }

    /**
     * Returns null for a null node, otherwise its first child's value. An element without children
     * throws NullPointerException. Callers write "0".equals(...) so a null result counts as a
     * mismatch, while Integer.parseInt of null throws NumberFormatException.
     */
    private static String getNodeValue(Node node) {
        if (null == node)
            return null;

        return node.getChildNodes().item(0).getNodeValue();
    }
}
