/*
 * Holds an ordered list of channel-number and language pairs and looks them up in either direction
 * by linear search. The decoder registers its channels here and uses both lookups to pick the
 * active channel.
 */
package com.jalvilix.androidsdk.player;

import java.util.ArrayList;

/**
 * Class to maintain a registry between language identifiers ('en', 'es') and their associated CC channel
 */
public class ChannelRegistry {

    private ArrayList<ChannelEntry> entries;

    public ChannelRegistry() {
        entries = new ArrayList<>();
    }

    /**
     * Returns the first matching entry's channel, or 0 when no entry has this language.
     */
    public int channelNumberFor(String language) {
        for (ChannelEntry entry : entries) {
            if (entry.language.equals(language)) {
                return entry.channel;
            }
        }
        return 0;
    }

    /**
     * Returns null when no entry has this channel number.
     */
    public String languageFor(int channelNumber) {
        for(ChannelEntry entry : entries) {
            if (entry.channel == channelNumber) {
                return  entry.language;
            }
        }
        return null;
    }

    /**
     * Returns the internal list itself, so changes made by a caller alter the registry.
     */
    protected ArrayList<ChannelEntry> getEntries() {
        return this.entries;
    }

    /**
     * Appends without checking for duplicates; with duplicates, lookups return the entry
     * registered first.
     */
    protected void register(int channel, String language) {
        this.entries.add(new ChannelEntry(channel, language));
    }

    protected class ChannelEntry {
        public int channel;
        public String language;

        public ChannelEntry(int channel, String language) {
            this.channel = channel;
            this.language = language;
        }
    }
}
