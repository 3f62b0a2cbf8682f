/*
 * Parses an HLS master playlist into variants tagged with their bandwidth and picks the one whose
 * bandwidth is nearest a fixed target. parseMaster scans the manifest line by line and pairs each
 * #EXT-X-STREAM- tag with the line after it, which becomes the variant URL; two custom tags are
 * only logged. getBestVariantUrl then sorts the collected variants by their distance from the
 * target and returns the first. The variant list is created only in the constructor, so it keeps
 * growing across repeated parseMaster calls.
 */
package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.util.Logger;
import com.google.android.exoplayer2.util.r0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

public class MasterPlaylist {

    /**
     * A variant stream of the master playlist.
     */
    public class Variant implements Comparable {
        private int bandwidth;
        private String url;

        Variant(int bandwidth, String url) {
            this.bandwidth = bandwidth;
            this.url = url;
        }

        /**
         * Orders variants by absolute distance from 1240000, nearer first. For example, 1000000
         * (distance 240000) sorts before 2000000 (distance 760000). Ties compare as 0, and
         * Collections.sort keeps them in insertion order.
         */
        public int compareByBandwidth(Variant o) {
            final int DESIRED_BW = 1240000;
            return Math.abs(DESIRED_BW - this.bandwidth) - Math.abs(DESIRED_BW - o.bandwidth);
        }

        public String getUrl() {
            return url;
        }

        @Override
        public int compareTo(Object o) {
            return compareByBandwidth((Variant) o);
        }
    }

    private ArrayList<Variant> variants;


    public MasterPlaylist() {
        variants = new ArrayList<>();
    }


    /**
     * Returns a Variant only when the attribute text holds a BANDWIDTH entry with an integer
     * value; otherwise it returns null. Only the text between the first and second colon of the
     * tag line is examined. Any exception, such as no colon, no value after '=', or a non-integer,
     * is logged and yields null.
     */
    private Variant parseVariant(String baseUrl, String attributeLine, String url) {
        try {
            attributeLine = attributeLine.split(":")[1];
            String attributes[] = attributeLine.split(",");
            if (attributes.length <= 0) return null;

            // find bw elem.
            int bandwidthIx = -1;
            for (int i = 0; i < attributes.length; i++) {
                // Entries are trimmed in place up to the match, so " BANDWIDTH=800000" parses as
                // 800000. The first entry that starts with BANDWIDTH wins.
                attributes[i] = attributes[i].trim();
                if (attributes[i].startsWith("BANDWIDTH")) {
                    bandwidthIx = i;
                    break;
                }
            }

            if (bandwidthIx >= 0) {
                String elem[] = attributes[bandwidthIx].split("=");
                int bandwidth = Integer.parseInt(elem[1]);

                String playlistUrl;
                // An absolute http or https line is used as given. Any other line is passed
                // together with baseUrl to r0.e, and the string form of its result is used.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    playlistUrl = url;
                } else {
                    playlistUrl = r0.e(baseUrl, url).toString();
                }

                return new Variant(bandwidth, playlistUrl);
            }

        } catch (Exception e) {
            Logger.logError("MasterM3U8", "Unable to parse master m3u8 line: " + attributeLine + " | " + e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Returns the url of the variant whose bandwidth is closest to 1240000.
     *
     * @return
     */
    public String getBestVariantUrl() {
        if (variants.size() == 0)
            return null;

        // Sorts the shared list in place, so each call reorders the stored variants.
        Collections.sort(variants);
        return variants.get(0).getUrl();
    }

    public boolean parseMaster(String baseUrl, String manifest) {
        if (manifest == null) return false;

        Scanner scanner = new Scanner(manifest);

        while (scanner.hasNext()) {
            String line = scanner.nextLine();
            if (line.startsWith("#EXT-X-STREAM-") && scanner.hasNext()) {
                String next = scanner.nextLine();
                Variant var = parseVariant(baseUrl, line, next);
                if (var != null)
                    variants.add(var);
            } else if (line.startsWith("#JALVILIX-PREREQ:URI=\"")) {
                // This strips the 22-character prefix and the closing quote.
                String prereqUrl = line.substring(22, line.length() - 1);
                Logger.logDebug("MasterM3U8", prereqUrl);
            } else if (line.startsWith("#JALVILIX-DEBUG ")) {
                // 16 is the length of the debug prefix including its trailing space. Only commands
                // starting with vmap-url: are logged.
                String command = line.substring(16).trim();
                if (command.startsWith("vmap-url:")) {
                    Logger.logInfo("MasterM3U8", command);
                }
            }
        }

        scanner.close();

        // True when at least one variant has been collected, including variants from earlier
        // calls.
        return variants.size() > 0;
    }
}
