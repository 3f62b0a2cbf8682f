/*
 * Static HTTP helpers built on HttpURLConnection for Android. Every text fetch and file download
 * goes through openStream, which retries failed attempts; every POST goes through postForm, which
 * makes a single attempt. Both methods share one static cookie store: each request sends the
 * cookies stored for its URI, and when asked to, adds the cookies from Set-Cookie response
 * headers. Both methods also send the user-agent strings computed once when the class loads, and
 * both unzip gzip-encoded responses. The text helpers read the returned stream line by line into a
 * String.
 */
package com.jalvilix.androidsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.jalvilix.androidsdk.integration.SdkInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpUtil {

    /**
     * Read from the http.agent system property at class load. openStream and postForm send it as
     * the default User-Agent on each request.
     */
    public static String    defaultUserAgent  = null;
    /**
     * This field and the next receive the same string from buildUserAgent. Requests send
     * jalvilixUserAgent in the X-Jalvilix-User-Agent header.
     */
    public static String    jalvilixUserAgent   = null;
    public static String    jalvilixAgent       = null;

    static {
        defaultUserAgent  = System.getProperty("http.agent");
        jalvilixUserAgent   = buildUserAgent();
        jalvilixAgent       = buildUserAgent();
    }

    // cookies are kept here so they can be reused from one request to another
    private  static CookieManager s_cookieManager = new CookieManager();

    private static URL resolveUrl (String baseUrl, String redirUrl){
        URL url = null;
        try {
            if(redirUrl.startsWith("/") ) {
                URL baseUrlx     = new URL(baseUrl);
                url = new URL(baseUrlx.getProtocol(),baseUrlx.getHost(),redirUrl);
            } else if ( redirUrl.startsWith(".") ) {
                URL baseUrlx     = new URL(baseUrl);
                url = new URL(baseUrlx.getProtocol(),baseUrlx.getHost(),baseUrlx.getPath()+"/"+redirUrl);
            } else {
                url = new URL(redirUrl);
            }
        } catch (MalformedURLException e) {
            // A null return tells openStream to give up on the request.
            url = null;
        }
        return url;
    }

    /**
     * Returns true only when an active network exists and is connected or connecting. With no
     * active network, it returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        Logger.logDebug("Util.JalvilixNetwork","JalvilixSDK::checkInternetConnection: ");

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    /**
     * Splits the string with android.net.Uri and rebuilds it with the multi-argument java.net.URI
     * constructor, which quotes characters that are illegal in each component. For example, a
     * space in the path comes out as "%20". If the rebuild fails, the input is returned unchanged.
     */
    public static String encodeUrl(String rawUrl) {
        Uri uri = Uri.parse(rawUrl);
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        String path = uri.getPath();
        String query = uri.getQuery();
        String fragment = uri.getFragment();

        URI new_uri;
        try {
            new_uri = new URI(scheme, authority, path, query, fragment);
        } catch (URISyntaxException e) {
            Logger.logDebug("Util.JalvilixNetwork","Unable to encode string, return original address");
            e.printStackTrace();
            return rawUrl;
        }
        return new_uri.toString();
    }

    /**
     * Produces "ANVSDK Android/<sdk version> (Linux; Android <release>; <model>) ", including the
     * trailing space.
     */
    public static String buildUserAgent() {
        String osversion = "Linux; Android "+Build.VERSION.RELEASE+"; "+Build.MODEL;
        return "ANVSDK "+"Android"+"/"+ SdkInfo.getVersion()+" ("+osversion+") ";
    }

    /**
     * Returns an open response stream, or null. A null return means every attempt failed, the
     * server answered with status 400 or above, or a redirect target could not be resolved. The
     * caller owns the returned stream and must close it.
     */
    public static InputStream openStream(String url, int numMaxTry, boolean storeCookie, int read_timeout_ms, int con_timeout_ms, Map<String, String> headers) {
        // A value of zero or below would mean no attempts at all, so the method rejects it
        // immediately.
        if (numMaxTry < 1) {
            Logger.logError("Util.JalvilixNetwork", "Zero or less numMaxTry?? " + numMaxTry);
            return null;
        }
        // This is only a prefix check, so both "http" and "https" URLs pass.
        if (!url.startsWith("http")) {
            Logger.logError("Util.JalvilixNetwork", "Bad URL: no http: " + url);
            return null;
        }

        URL toDownload = null;
        try {
            toDownload = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        for (int nAttempt = 0; nAttempt < numMaxTry; ++nAttempt) {
            InputStream inputStream = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) toDownload.openConnection();

                // A value of zero or below leaves the connection's default timeout in place.
                if (con_timeout_ms > 0) conn.setConnectTimeout(con_timeout_ms);
                if (read_timeout_ms > 0) conn.setReadTimeout(read_timeout_ms);

                // Only the cookies stored for this host are sent, joined by ";".
                List<HttpCookie> cookies = s_cookieManager.getCookieStore().get(toDownload.toURI());
                if (cookies.size() > 0) {
                    conn.setRequestProperty("Cookie", TextUtils.join(";", cookies));
                }
                // The request advertises gzip, so the Content-Encoding check below must unwrap a
                // gzip body.
                conn.setRequestProperty("Accept-Encoding", "gzip");
                conn.setRequestProperty("User-Agent", defaultUserAgent);
                conn.setRequestProperty("X-Jalvilix-User-Agent", jalvilixUserAgent);

                // Custom headers are set after the defaults, so a key such as User-Agent overrides
                // the default value. Each entry is removed as it is applied, so the caller's map
                // is empty afterwards. Later retries therefore send only the cookie and default
                // headers.
                if (headers != null) {
                    Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> header = it.next();
                        conn.setRequestProperty(header.getKey(), header.getValue());
                        it.remove(); // headers are consumed from the given map
                    }
                }

                // getResponseCode sends the request, so all request properties must be set before
                // this point. A status of 400 or above ends the whole call with null, without
                // retrying.
                if (conn.getResponseCode() >= 400) {
                    // Server returned HTTP error code.
                    Logger.logDebug("Util.JalvilixNetwork", "Request has failed: HTTP " + conn.getResponseCode() + " from: " + url);
                    return null;
                }

                inputStream = conn.getInputStream();

                String encoding = conn.getHeaderField("Content-Encoding");
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                String redirect = conn.getHeaderField("Location");
                if ( redirect != null && !redirect.isEmpty() ){
                    // try to build it up if needed
                    toDownload = resolveUrl(toDownload.toString(),redirect);
                    if ( toDownload == null ) {
                        Logger.logError("Util.JalvilixNetwork","Unable to redirect request. "+redirect);
                        return null;
                    }
                }

                // Cookies are stored under conn.getURL(), the connection's final URL. Only the
                // first cookie that HttpCookie.parse returns for each Set-Cookie header is kept.
                if (storeCookie) { // if we need store cookie - do it
                    List<String> cookiesHeader = conn.getHeaderFields().get("Set-Cookie");
                    if (cookiesHeader != null) {
                        for (String cookie : cookiesHeader) {
                            s_cookieManager.getCookieStore().add(conn.getURL().toURI(), HttpCookie.parse(cookie).get(0));
                        }
                    }
                }
            } catch (IOException | URISyntaxException | IllegalArgumentException | NullPointerException exc) {
                Logger.logError("Util.JalvilixNetwork", "Error occurred for url: " + url);
                exc.printStackTrace();
            }
            if (inputStream != null) {
                return inputStream; // success
            }
            // The method sleeps 500 ms after every failed attempt, including the last one. For
            // example, numMaxTry = 3 with all attempts failing makes 3 connections and sleeps
            // about 1.5 s before returning null.
            MiscUtils.sleep(500);
            Logger.logDebug("Util.JalvilixNetwork", "Retrying...");
        }
        return null;
    }

    /**
     * Makes a single POST attempt and returns a (success, stream) pair. A URL that is bad or does
     * not start with "http" gives (false, null). A status of 400 or above gives (false, error
     * stream). Otherwise the result is (true, stream). An IOException or URISyntaxException still
     * gives true, with a null stream if it happened before the response stream was obtained.
     */
    public static Pair<Boolean,InputStream> postForm(String url, String data, Map<String, String> headers, boolean storeCookie) {
        if(!url.startsWith("http")) {
            Logger.logError("Util.JalvilixNetwork", "Bad URL: no http: "+url);
            return new Pair<Boolean, InputStream>(new Boolean(false), null);
        }

        URL toDownload = null;
        try {
            toDownload = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new Pair<Boolean, InputStream>(new Boolean(false), null);
        }

        InputStream inputStream = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) toDownload.openConnection();

            // Output must be enabled before getOutputStream can be used to write the request body.
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Uses the same static cookie store as openStream, so cookies from earlier GETs are
            // sent here too.
            List<HttpCookie> cookies = s_cookieManager.getCookieStore().get(toDownload.toURI());
            if (cookies.size() > 0) {
                conn.setRequestProperty("Cookie", TextUtils.join(";", cookies));
            }
            conn.setRequestProperty("User-Agent", defaultUserAgent);
            conn.setRequestProperty("X-Jalvilix-User-Agent", jalvilixUserAgent);

            if (headers != null) {
                Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> header = it.next();
                    conn.setRequestProperty(header.getKey(), header.getValue());
                    it.remove(); // headers are consumed from the given map
                }
            }

            // The body is written as UTF-8 and closed before getResponseCode, because that call
            // sends the request and completes it.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();

            if (conn.getResponseCode() >= 400) {
                // Server returned HTTP error code.
                Logger.logDebug("Util.JalvilixNetwork","Request has failed: HTTP " + conn.getResponseCode() + " from: " + url);
                return new Pair<Boolean, InputStream>(new Boolean(false), conn.getErrorStream());
            }

            inputStream = conn.getInputStream();

            // The gzip check happens even though this request does not send Accept-Encoding
            // itself.
            String encoding = conn.getHeaderField("Content-Encoding");
            if ( encoding != null && encoding.equalsIgnoreCase("gzip") ) {
                inputStream = new GZIPInputStream(inputStream);
            }
            if (storeCookie) { // if we need store cookie - do it
                List<String> cookiesHeader = conn.getHeaderFields().get("Set-Cookie");
                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        s_cookieManager.getCookieStore().add(conn.getURL().toURI(), HttpCookie.parse(cookie).get(0));
                    }
                }
            }
        } catch( IOException | URISyntaxException exc ){
            Logger.logError("Util.JalvilixNetwork","Error occurred for url: "+url);
            exc.printStackTrace();
        }
        return new Pair<Boolean, InputStream>(new Boolean(true), inputStream);
    }

    /**
     * Uses a 10000 ms read timeout and a 10000 ms connect timeout.
     */
    public static String fetchText(String url, int numMaxTry) {
        return fetchTextWithTimeouts(url, numMaxTry, 10000, 10000);
    }

    public static String fetchTextWithTimeouts(String url, int numMaxTry, int read_timeout_ms, int con_timeout_ms) {
        return fetchTextWithUserAgent(url, numMaxTry, read_timeout_ms, con_timeout_ms, defaultUserAgent);
    }


    /**
     * The userAgent argument goes into the custom header map. openStream applies that map last, so
     * this value replaces the default User-Agent.
     */
    public static String fetchTextWithUserAgent(String url, int numMaxTry, int read_timeout_ms, int con_timeout_ms, String userAgent) {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", userAgent);

        return fetchTextWithHeaders(url, numMaxTry, read_timeout_ms, con_timeout_ms, headers);
    }

    /**
     * Stores cookies from the response. Returns null if opening or reading the stream fails.
     * Otherwise it returns the whole body, which is "" for an empty response.
     */
    public static String fetchTextWithHeaders(String url, int numMaxTry, int read_timeout_ms, int con_timeout_ms, Map<String, String> headers) {
        InputStream inputStream = openStream(url, numMaxTry, true, read_timeout_ms, con_timeout_ms, headers);
        if (inputStream == null) {
            return null;
        }
        StringBuilder total = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(inputStream))) {
            // readLine strips "\n", "\r" or "\r\n", and the loop appends "\n" after every line. A
            // non-empty result therefore always ends with "\n". The reader uses the platform
            // default charset.
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line + "\n");
            }
        } catch (IOException e) {
            Logger.logError("Util.JalvilixNetwork", "fetchURLAsText() IO exception while reading content: " + e.getMessage());
            return null;
        }
        return total.toString();
    }
   
    /**
     * Does nothing if the download fails. Each line is written followed by "\n", so a "\r\n"
     * line ending becomes "\n".
     */
    public static void  downloadToFile(String url, int numMaxTry, File file){
        // This sets the same value that openStream already sends as the default User-Agent.
        Map<String,String> headers = new HashMap<>();
        headers.put("User-Agent",defaultUserAgent);
        InputStream inputStream  = openStream(url,numMaxTry,true,10000,10000,headers);
        if ( inputStream == null ) return;
        // The FileWriter is opened only after a stream is available, so a failed download leaves
        // an existing file untouched. Once the writer opens, it truncates the file before writing.
        try ( BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
              FileWriter fw = new FileWriter(file)
            ){
            for (String line; (line = r.readLine()) != null; ) {
                fw.append(line + "\n");
            }
        } catch (IOException e) {
            Logger.logError("Util.JalvilixNetwork", "fetchURLAsText() IO exception while reading content: " + e.getMessage());
            return;
        }
    }
    /**
     * Sends only a Content-Type header on top of the defaults, and stores cookies from the
     * response.
     */
    public static String postWithContentType(String url, String data, String contentType) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", contentType);

        return postText(url, data, headers);
    }

    public static String postText(String url, String data, Map<String,String> headers) {
        Pair<Boolean, InputStream> result = postForm(url, data, headers, true);
        // The success flag is not checked. For an HTTP error, the server's error body is read and
        // returned as if it were the normal text.
        InputStream inputStream = result.second;
        
        if (inputStream == null) {
            return null;
        }
        StringBuilder total = new StringBuilder();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            for (String line; (line = r.readLine()) != null; ) {
                // Each line is followed by "\n", as in fetchTextWithHeaders.
                total.append(line + "\n");
            }
            r.close();
        } catch (IOException e) {
            Logger.logError("Util.JalvilixNetwork", "fetchURLAsText() IO exception while reading content: " + e.getMessage());
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return total.toString();
    }
}
