/*
 * Builds a map from the query part of a URL, decoding the values from UTF-8.
 */
package com.jalvilix.androidsdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class QueryParser {

    public static Map<String,String> parseQuery(String url) {
        if(null==url)
            return null;
        Map<String,String> table = new HashMap<>();
        if(url.length()==0)
            return table;
        int qpos = url.indexOf("?");
        // Takes the text after the first "?". If there is no "?", the whole string is treated as
        // the query.
        String query =  qpos>=0 ? url.substring(qpos+1):url;
        String [] tokens = query.split("&");
        if(tokens.length==0)
            return table;
        for(String token : tokens ){
            String [] pair = token.split("=");
            // Only tokens that split into exactly two parts are kept, and only the value is
            // decoded. For example, "a=1&b&c=x=y&d=" yields {a=1}. If a key repeats, the last
            // value wins.
            if ( pair.length==2 ) {
                try {
                    table.put(pair[0], URLDecoder.decode(pair[1],"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return table;
    }
}
