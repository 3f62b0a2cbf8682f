/*
 * Turns a TTML document into one EVENT_NEW_METADATA_TTML plugin event per p element, each carrying
 * begin and end times in milliseconds and the cue text. Input first goes through
 * StringUtil.truncate with a limit of 5000, and a parse or I/O failure is printed and publishes
 * nothing.
 */
package com.jalvilix.androidsdk.player.ttml;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TtmlParser {
    public static void parse(String data) {
        if (data == null) {
            return;
        }
        String truncatedData = StringUtil.truncate(data, 5000);
        if (truncatedData == null) {
            return;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // refuse DTDs so that no external entities are resolved; parsers without the feature go on as before
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(truncatedData.getBytes()));
            // Elements come back in document order, so cues are published in the order they
            // appear.
            NodeList list = doc.getElementsByTagName("p");
            for (int i = 0; i < list.getLength(); i++) {
                Element node = (Element) list.item(i);
                Bundle bundle = new Bundle();
                bundle.putLong("beginTime", parseTime(node.getAttribute("begin")));
                bundle.putLong("endTime", parseTime(node.getAttribute("end")));
                // Surrounding whitespace is trimmed and line feeds are dropped without a
                // replacement; inner spaces stay.
                bundle.putString("text", node.getTextContent().trim().replace("\n", ""));
                SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_NEW_METADATA_TTML, bundle);
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefixing the epoch date and parsing in UTC turns a clock value into milliseconds, so
     * 00:01:02.500 gives 62500. On failure a colon before the fraction is tried, whose last field
     * counts as milliseconds, so 00:00:05:20 gives 5020. A value neither pattern accepts, such as
     * 00:01:02 with no fraction, returns -1.
     */
    private static long parseTime(String lastRequestedPlayURL) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return simpleDateFormat.parse("1970-01-01 " + lastRequestedPlayURL).getTime();
        } catch (ParseException e) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS", Locale.ENGLISH);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return simpleDateFormat.parse("1970-01-01 " + lastRequestedPlayURL).getTime();
            } catch (ParseException ignored) {
            }
        }
        return -1;
    }
}
