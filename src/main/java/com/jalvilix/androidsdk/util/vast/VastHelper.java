package com.jalvilix.androidsdk.util.vast;

import android.text.Html;

import java.io.IOException;

import com.jalvilix.androidsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper methods that operate on VAST elements
 *
 */
public class VastHelper
{
    /**
     * Utility method that creates a JSON object with type-URL pair
     * Used for tracking events and click trackings
     *
     * @param  _type Type of link
     * @param  _url  Link
     *
     * @return JSONObject
     */
    public static JSONObject createUrlJson(final String _type, final String _url) throws JSONException
    {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", _type);
        jsonObject.put("url", _url);

        return jsonObject;
    }

    /**
     * Parses the percentage with the "%" symbol. The required argument represents the requirement
     * of the item being parsed.  It returned NaN if the item cannot be parsed.
     */
    public static double parsePercent(final String _value, boolean _required)
    {
        return parsePercentOr(_value, _required, Double.NaN);
    }

    /**
     * Parses the percentage with the "%" symbol. The required argument represents the requirement
     * of the item being parsed. It uses default value if the item cannot be parsed.
     */
    public static double parsePercentOr(final String _value, final boolean _required, final double _default)
    {
        // When the value is required, a null value fails here rather than falling back. The last
        // character is dropped unchecked, so "50%" parses as 50.0 and "50" as 5.0.
        if (_required || _value != null)
        {
            return parseDoubleOr(_value.substring(0, _value.length() - 1), _required, _default);
        }

        return _default;
    }

    /**
     * Reads in the inner content of the current xml tag as text. Moves the parser forward.
     *
     * @param _parser XML parser
     */
    public static String readInnerXml(final XmlPullParser _parser) throws IOException, XmlPullParserException
    {
        if (_parser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }

        final StringBuilder stringBuilder = new StringBuilder();

        // Depth starts at 1 for the outer start tag the parser already sits on; the loop ends on
        // its matching end tag.
        int depth = 1;

        while (depth != 0)
        {
            String text = null;

            final int next = _parser.next();

            switch (next)
            {
                case XmlPullParser.START_TAG:
                {
                    depth++;

                    final StringBuilder attributes = new StringBuilder();
                    for (int n = 0; n < _parser.getAttributeCount(); ++n)
                    {
                        attributes.append(_parser.getAttributeName(n) + "=\"" + _parser.getAttributeValue(n) + "\" ");
                    }
                    // Attributes are rebuilt from parsed names and values, so original quoting,
                    // spacing and entity escapes are not kept.
                    text = "<" + _parser.getName() + " " + attributes.toString() + ">";
                    break;
                }

                case XmlPullParser.END_TAG:
                {
                    --depth;
                    // The closing tag of the outer element is not part of the inner content
                    if (depth <= 0)
                    {
                        // Skips the append, so the outer closing tag never reaches the result and
                        // the loop then exits on depth zero.
                        continue;
                    }
                    text = "</" + _parser.getName() + ">";
                    break;
                }

                // Text, entity and other events append their text as they are.
                default: text = _parser.getText(); break;
            }

            stringBuilder.append(text);
        }

        return stringBuilder.toString();
    }

    /**
     * Reads in the next xml tag as text. Moves the parser forward.
     *
     * @param _parser XML parser
     */
    public static String readText(final XmlPullParser _parser) throws IOException, XmlPullParserException
    {
        String text = "";
        // Only a text event directly after the start tag counts; a child element or an empty tag
        // yields an empty string and leaves the parser where it stopped.
        if (_parser.next() == XmlPullParser.TEXT)
        {
            text = _parser.getText();
            // Moves past the closing tag so the caller resumes at the next tag.
            _parser.nextTag();
        }
        else
        {
            Logger.logWarning("Helpers", "No text: " + _parser.getName());
        }
        return text.trim();
    }

    /**
     * Returns the given string, throwing if it is null
     *
     * @param _object String to be checked
     */
    public static String requireNonNull(final String _object) throws VastException
    {
        if (_object == null)
        {
            throw new VastException("Required string is null");
        }
        return _object;
    }

    /**
     * Skips over the contents of an element
     * Using for elements that aren't supported now
     *
     * @param _parser XML Parser
     */
    public static void skipElement(final XmlPullParser _parser) throws IOException, XmlPullParserException
    {
        if (_parser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }

        // Depth counts the current start tag; text and other events are passed over.
        int depth = 1;

        while (depth != 0)
        {
            switch (_parser.next())
            {
                case XmlPullParser.START_TAG :
                {
                    depth++;
                    break;
                }

                case XmlPullParser.END_TAG :
                {
                    depth--;
                    break;
                }
            }
        }
    }

    /**
     * Parses the boolean flag. The required argument represents the requirement
     * of the item being parsed. It uses default value if the item cannot be parsed.
     */
    public static boolean parseBooleanOr(final String _value, final boolean _required, final boolean _default)
    {
        // Boolean.parseBoolean never throws and gives false for anything but "true" in any case,
        // including null.
        if (_required)
        {
            return Boolean.parseBoolean(_value);
        }
        else
        {
            if (_value != null)
            {
                try
                {
                    return Boolean.parseBoolean(_value);
                }
                catch (final NumberFormatException ignored)
                {
                    Logger.logError("Helpers", "Unable to parse string to boolean: " + _value);
                }
            }
        }
        return _default;
    }

    /**
     * Parses the double value. The required argument represents the requirement of the item
     * being parsed. It returned NaN if the item cannot be parsed.
     */
    public static double parseDouble(final String _value, final boolean _required)
    {
        return parseDoubleOr(_value, _required, Double.NaN);
    }

    /**
     * Parses the double value. The required argument represents the requirement of the item
     * being parsed. It uses default value if the item cannot be parsed.
     */
    public static double parseDoubleOr(final String _value, final boolean _required, final double _default)
    {
        // When required, null or malformed input throws to the caller instead of returning the
        // default.
        if (_required)
        {
            return Double.parseDouble(_value);
        }

        if (_value != null)
        {
            try
            {
                return Double.parseDouble(_value);
            }
            catch (final NumberFormatException ignored)
            {
                Logger.logError("Helpers", "Unable to parse string to double: " + _value);
            }
        }

        return _default;
    }

    /**
     * Parses the integer value. The required argument represents the requirement of the item
     * being parsed. It returned Integer.MIN_VALUE if the item cannot be parsed.
     */
    public static int parseInt(final String _value, boolean _required)
    {
        return parseIntOr(_value, _required, Integer.MIN_VALUE);
    }

    /**
     * Parses the integer value. The required argument represents the requirement of the item
     * being parsed. It uses default value if the item cannot be parsed.
     */
    public static int parseIntOr(final String _value, final boolean _required, final int _default)
    {
        // When required, null, malformed or out-of-range input throws to the caller instead of
        // returning the default.
        if (_required)
        {
            return Integer.parseInt(_value);
        }

        if (_value != null)
        {
            try
            {
                return Integer.parseInt(_value);
            }
            catch (final NumberFormatException ignored)
            {
                Logger.logError("Helpers", "Unable to parse string to int: " + _value);
            }
        }

        return _default;
    }

    /**
     * Parses the long value. The required argument represents the requirement of the item
     * being parsed. It uses default value if the item cannot be parsed.
     */
    public static long parseLongOr(final String _value, final boolean _required, final long _default)
    {
        // When required, null or malformed input throws to the caller instead of returning the
        // default.
        if (_required)
        {
            return Long.parseLong(_value);
        }

        if (_value != null)
        {
            try
            {
                return Long.parseLong(_value);
            }
            catch (final NumberFormatException ignored)
            {
                Logger.logError("Helpers", "Unable to parse string to long: " + _value);
            }
        }

        return _default;
    }

    /**
     * Parses the string representation of time to milliseconds.
     * The required argument represents the requirement of the item being parsed. It returned
     * Long.MIN_VALUE if the item cannot be parsed.
     */
    public static long parseTimeMillis(final String _value, final boolean _required)
    {
        return parseTimeMillisOr(_value, _required, Long.MIN_VALUE);
    }

    /**
     * Parses the string representation of time to milliseconds.
     * The required argument represents the requirement of the item being parsed. It uses
     * default value if the item cannot be parsed.
     */
    public static long parseTimeMillisOr(final String _value, final boolean _required, final long _default)
    {
        // When required, parse failures, including too few ':' parts, reach the caller.
        if (_required)
        {
            return parseClockTime(_value, _required, _default);
        }

        if (_value != null)
        {
            try
            {
                return parseClockTime(_value, _required, _default);
            }
            catch (final Exception ignored)
            {
                Logger.logError("Helpers", "Unable to parse time string to long: " + _value);
            }
        }

        return _default;
    }

    /**
     * Parses the "hh:mm:ss(.mmm)" representation of time to milliseconds. The required argument
     * and the default value are not used.
     */
    public static long parseClockTime(final String _value, @SuppressWarnings("unused") final boolean _required, @SuppressWarnings("unused") final long _default)
    {
        final String[] tokens = _value.split(":");

        // Hours and minutes are multiplied as int before the cast to long. Example: "01:02:03.5"
        // gives 3600000 + 120000 + 3500 = 3723500.
        return (long) (Integer.parseInt(tokens[0]) * 3600000 + Integer.parseInt(tokens[1]) * 60000) +
               (long) (Double.parseDouble(tokens[2]) * 1000.0);
    }

    /**
     * Converts Html based string to Plain Text
     *
     * @param _html Html String
     */
    public static String htmlToText(final String _html)
    {
        // Strips tags and decodes entities; block tags may leave line breaks in the result.
        return Html.fromHtml(_html).toString();
    }
}
