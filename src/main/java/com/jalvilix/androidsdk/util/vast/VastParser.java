package com.jalvilix.androidsdk.util.vast;

import android.util.Xml;

import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a VAST document into a VastModel: the InLine ads (sorted by sequence) with their
 * impressions, errors and Linear, CompanionAds and NonLinearAds creatives, and the Wrapper ads.
 * With followWrappers, the document each wrapper's VASTAdTagURI points to is fetched and its ads
 * are added, through at most maxWrapperDepth levels of wrappers.
 */
public class VastParser
{
    private static final String TAG = "VastParser";
    private static final int FETCH_TIMEOUT_MS = 5000;

    /**
     * Returns null when the document is not VAST or cannot be read.
     */
    public static VastModel parse(final InputStream _input, final int _maxWrapperDepth, final boolean _followWrappers)
    {
        try
        {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(_input, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "VAST");

            final VastModel model = new VastModel();
            model.wrapperAds = new LinkedList<>();
            model.version = parser.getAttributeValue(null, "version");
            while (nextChild(parser))
            {
                if (parser.getName().equals("Ad"))
                {
                    readAd(parser, model, _maxWrapperDepth, _followWrappers);
                }
                else
                {
                    VastHelper.skipElement(parser);
                }
            }
            Collections.sort(model.inlineAds);
            return model;
        }
        catch (XmlPullParserException | IOException | RuntimeException exception)
        {
            Logger.logError(TAG, "Unable to parse VAST: " + exception);
            return null;
        }
    }

    /**
     * Moves to the next child element of the current one. False once the current element ends.
     */
    private static boolean nextChild(final XmlPullParser _parser) throws IOException, XmlPullParserException
    {
        while (true)
        {
            final int event = _parser.next();
            if (event == XmlPullParser.START_TAG)
            {
                return true;
            }
            if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT)
            {
                return false;
            }
        }
    }

    private static void readAd(final XmlPullParser _parser, final VastModel _model, final int _depth, final boolean _follow)
            throws IOException, XmlPullParserException
    {
        final VastAd ad = new VastAd();
        ad.id = _parser.getAttributeValue(null, "id");
        ad.sequence = VastHelper.parseIntOr(_parser.getAttributeValue(null, "sequence"), false, 0);
        boolean wrapper = false;
        String adTagUri = null;
        while (nextChild(_parser))
        {
            final String name = _parser.getName();
            if (name.equals("InLine") || name.equals("Wrapper"))
            {
                wrapper = name.equals("Wrapper");
                adTagUri = readAdBody(_parser, ad);
            }
            else
            {
                VastHelper.skipElement(_parser);
            }
        }

        if (!wrapper)
        {
            _model.inlineAds.add(ad);
            return;
        }
        _model.wrapperAds.add(ad);
        if (_follow && _depth > 0 && adTagUri != null && !adTagUri.isEmpty())
        {
            final String xml = StringUtil.fetchText(adTagUri, FETCH_TIMEOUT_MS);
            final VastModel wrapped = (xml == null) ? null
                    : parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), _depth - 1, true);
            if (wrapped != null)
            {
                _model.wrapperAds.addAll(wrapped.wrapperAds);
                _model.inlineAds.addAll(wrapped.inlineAds);
            }
        }
    }

    /**
     * Reads an InLine or Wrapper element into the ad; returns the VASTAdTagURI, if any.
     */
    private static String readAdBody(final XmlPullParser _parser, final VastAd _ad) throws IOException, XmlPullParserException
    {
        String adTagUri = null;
        while (nextChild(_parser))
        {
            switch (_parser.getName())
            {
                case "AdTitle": _ad.adTitle = VastHelper.readText(_parser); break;
                case "Description": _ad.adDescription = VastHelper.readText(_parser); break;
                case "Error": addText(_parser, _ad.errorUrls); break;
                case "Impression": addText(_parser, _ad.impressionUrls); break;
                case "VASTAdTagURI": adTagUri = VastHelper.readText(_parser); break;
                case "Creatives": readCreatives(_parser, _ad); break;
                case "Extensions":
                    while (nextChild(_parser))
                    {
                        if (_parser.getName().equals("Extension"))
                        {
                            _ad.extensions.add(new VastExtension());
                        }
                        VastHelper.skipElement(_parser);
                    }
                    break;
                default: VastHelper.skipElement(_parser); break;
            }
        }
        return adTagUri;
    }

    private static void readCreatives(final XmlPullParser _parser, final VastAd _ad) throws IOException, XmlPullParserException
    {
        while (nextChild(_parser))
        {
            if (!_parser.getName().equals("Creative"))
            {
                VastHelper.skipElement(_parser);
                continue;
            }
            String adId = _parser.getAttributeValue(null, "AdID");
            if (adId == null)
            {
                adId = _parser.getAttributeValue(null, "adId");
            }
            final int sequence = VastHelper.parseIntOr(_parser.getAttributeValue(null, "sequence"), false, 0);
            while (nextChild(_parser))
            {
                final AdElement element;
                switch (_parser.getName())
                {
                    case "Linear": element = readLinear(_parser); break;
                    case "CompanionAds": element = readCompanionAds(_parser); break;
                    case "NonLinearAds": element = readNonLinearAds(_parser); break;
                    default: VastHelper.skipElement(_parser); continue;
                }
                element.adId = adId;
                element.sequenceNumber = sequence;
                _ad.elements.add(element);
            }
        }
    }

    private static Linear readLinear(final XmlPullParser _parser) throws IOException, XmlPullParserException
    {
        final Linear linear = new Linear();
        linear.tagName = _parser.getName();
        while (nextChild(_parser))
        {
            switch (_parser.getName())
            {
                case "Duration":
                    linear.durationMillis = VastHelper.parseTimeMillisOr(VastHelper.readText(_parser), false, 0);
                    break;
                case "AdParameters": linear.adParameters = VastHelper.readText(_parser); break;
                case "TrackingEvents": readTracking(_parser, linear.trackingEvents); break;
                case "MediaFiles":
                    while (nextChild(_parser))
                    {
                        if (_parser.getName().equals("MediaFile"))
                        {
                            final MediaFile mediaFile = new MediaFile();
                            mediaFile.type = _parser.getAttributeValue(null, "type");
                            mediaFile.bitrate = VastHelper.parseLongOr(_parser.getAttributeValue(null, "bitrate"), false, 0);
                            mediaFile.width = VastHelper.parseIntOr(_parser.getAttributeValue(null, "width"), false, 0);
                            mediaFile.height = VastHelper.parseIntOr(_parser.getAttributeValue(null, "height"), false, 0);
                            mediaFile.apiFramework = _parser.getAttributeValue(null, "apiFramework");
                            mediaFile.url = VastHelper.readText(_parser);
                            linear.mediaFiles.add(mediaFile);
                        }
                        else
                        {
                            VastHelper.skipElement(_parser);
                        }
                    }
                    break;
                case "VideoClicks":
                    while (nextChild(_parser))
                    {
                        switch (_parser.getName())
                        {
                            case "ClickThrough": linear.clickThroughUrl = VastHelper.readText(_parser); break;
                            case "ClickTracking": addText(_parser, linear.clickTrackingUrls); break;
                            default: VastHelper.skipElement(_parser); break;
                        }
                    }
                    break;
                default: VastHelper.skipElement(_parser); break;
            }
        }
        return linear;
    }

    private static CompanionAds readCompanionAds(final XmlPullParser _parser) throws IOException, XmlPullParserException
    {
        final CompanionAds companionAds = new CompanionAds();
        companionAds.tagName = _parser.getName();
        while (nextChild(_parser))
        {
            if (!_parser.getName().equals("Companion"))
            {
                VastHelper.skipElement(_parser);
                continue;
            }
            final CompanionAd companion = new CompanionAd();
            companion.id = _parser.getAttributeValue(null, "id");
            companion.width = VastHelper.parseIntOr(_parser.getAttributeValue(null, "width"), false, 0);
            companion.height = VastHelper.parseIntOr(_parser.getAttributeValue(null, "height"), false, 0);
            while (nextChild(_parser))
            {
                switch (_parser.getName())
                {
                    case "StaticResource":
                        final StaticResource staticResource = new StaticResource();
                        staticResource.url = VastHelper.readText(_parser);
                        companion.resource = staticResource;
                        break;
                    case "IFrameResource":
                        final IframeResource iframeResource = new IframeResource();
                        iframeResource.url = VastHelper.readText(_parser);
                        companion.resource = iframeResource;
                        break;
                    case "HTMLResource":
                        final HtmlResource htmlResource = new HtmlResource();
                        htmlResource.url = VastHelper.readText(_parser);
                        companion.resource = htmlResource;
                        break;
                    case "CompanionClickThrough": companion.clickThroughUrl = VastHelper.readText(_parser); break;
                    case "CompanionClickTracking": addText(_parser, companion.clickTrackingUrls); break;
                    case "TrackingEvents":
                        final List<TrackingEvent> events = new LinkedList<>();
                        readTracking(_parser, events);
                        for (final TrackingEvent event : events)
                        {
                            if (event.event.equals("creativeView"))
                            {
                                companion.viewTrackingUrls.add(event.url);
                            }
                        }
                        break;
                    default: VastHelper.skipElement(_parser); break;
                }
            }
            companionAds.companions.add(companion);
        }
        return companionAds;
    }

    private static NonLinearAds readNonLinearAds(final XmlPullParser _parser) throws IOException, XmlPullParserException
    {
        final NonLinearAds nonLinearAds = new NonLinearAds();
        nonLinearAds.tagName = _parser.getName();
        while (nextChild(_parser))
        {
            switch (_parser.getName())
            {
                case "TrackingEvents": readTracking(_parser, nonLinearAds.trackingEvents); break;
                case "NonLinear":
                    final NonLinearAd nonLinear = new NonLinearAd();
                    nonLinear.id = _parser.getAttributeValue(null, "id");
                    while (nextChild(_parser))
                    {
                        switch (_parser.getName())
                        {
                            case "NonLinearClickThrough": nonLinear.clickThroughUrl = VastHelper.readText(_parser); break;
                            case "NonLinearClickTracking": addText(_parser, nonLinear.clickTrackingUrls); break;
                            default: VastHelper.skipElement(_parser); break;
                        }
                    }
                    nonLinearAds.nonLinears.add(nonLinear);
                    break;
                default: VastHelper.skipElement(_parser); break;
            }
        }
        return nonLinearAds;
    }

    /**
     * Reads the Tracking children that name their event.
     */
    private static void readTracking(final XmlPullParser _parser, final List<TrackingEvent> _events) throws IOException, XmlPullParserException
    {
        while (nextChild(_parser))
        {
            if (!_parser.getName().equals("Tracking"))
            {
                VastHelper.skipElement(_parser);
                continue;
            }
            final TrackingEvent event = new TrackingEvent();
            event.event = _parser.getAttributeValue(null, "event");
            event.url = VastHelper.readText(_parser);
            if (event.event != null)
            {
                _events.add(event);
            }
        }
    }

    /**
     * Adds the element's text to the list unless it is empty.
     */
    private static void addText(final XmlPullParser _parser, final List<String> _list) throws IOException, XmlPullParserException
    {
        final String text = VastHelper.readText(_parser);
        if (!text.isEmpty())
        {
            _list.add(text);
        }
    }
}
