/*
 * Turns a stream of byte triples into caption text on the screen, with one CaptionChannel for each
 * registered channel number. decode looks for a byte equal to the selected channel's number and
 * passes the two bytes after it to handleControlPair. That method strips parity, skips repeated
 * control codes, and sends each pair to character writing, preamble positioning, tab or
 * special-character output, or the mode changes in handleMiscControl. Text goes to the channel's
 * cursor row in one of its two buffers, picked by mode. The buffer set to auto-refresh drives the
 * shared row views, and swapBuffers exchanges the two roles.
 */
package com.jalvilix.androidsdk.player;

import android.app.Activity;

import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.MiscUtils;

import java.util.HashMap;

public class Cc608Decoder {
    public static final String TAG = "w$d";

    private CaptionChannel currentChannel;
    /**
     * handlePreamble builds a 4-bit index from the first byte and bit 5 of the second, and this
     * table maps it to a 1-based row. The -1 entry becomes -2 after the subtraction and is then
     * clamped to row 0.
     */
    private final int[] rowForControlCode = {11, -1, 1, 2, 3, 4, 12, 13, 14, 15, 5, 6, 7, 8, 9, 10};

    // Column indent for preamble address codes 0x40-0x5f
    private final int[] columnIndent = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 4, 4, 8, 8, 12, 12, 16, 16, 20, 20, 24, 24, 28, 28};

    /* Special characters selected by the second byte 0x30-0x3f. */
    private final String registeredMark = Character.toString('\u00AE');
    private final String degreeSign = Character.toString('\u00B0');
    private final String oneHalf = Character.toString('\u00BD');
    private final String inverseQuestion = Character.toString('\u00BF');
    private final String trademark = Character.toString('\u2122');
    private final String centSign = Character.toString('\u00A2');
    private final String poundSign = Character.toString('\u00A3');
    private final String musicNote = Character.toString('\u266A');
    private final String aGrave = Character.toString('\u00E0');
    private final String space = Character.toString('\u0020');
    private final String eGrave = Character.toString('\u00E8');
    private final String aCircumflex = Character.toString('\u00E2');
    private final String eCircumflex = Character.toString('\u00EA');
    private final String iCircumflex = Character.toString('\u00EE');
    private final String oCircumflex = Character.toString('\u00F4');
    private final String uCircumflex = Character.toString('\u00FB');
    /**
     * Indexed by the second byte minus 0x30, so 0x30 gives the registered mark and 0x37 the music
     * note; the 16 entries cover 0x30-0x3f.
     */
    private final String[] specialChars = {
        registeredMark,
        degreeSign,
        oneHalf,
        inverseQuestion,
        trademark,
        centSign,
        poundSign,
        musicNote,
        aGrave, 
        space,
        eGrave,
        aCircumflex,
        eCircumflex,
        iCircumflex, 
        oCircumflex,
        uCircumflex,
    };
    /**
     * Upper bound for the index check in writeSpecialChar.
     */
    private final int specialCharCount = specialChars.length;


    /* Extended Spanish/Miscellaneous and French char set */
    private final String aAcute = Character.toString('\u00E1');
    private final String eAcute = Character.toString('\u00E9');
    private final String iAcute = Character.toString('\u00ED');
    private final String oAcute = Character.toString('\u00F3');
    private final String uAcute = Character.toString('\u00FA');
    private final String uAcuteBrace = Character.toString('\u00FA');
    private final String capitalNTilde = Character.toString('\u00D1');
    private final String nTilde = Character.toString('\u00F1');
    private final String divisionSign = Character.toString('\u00F7');
    private final String solidBlock = Character.toString('\u2588');

    /**
     * Keyed by channel number from the registry; every channel is built on the same row views
     * taken from the UI, so only one channel may refresh them at a time.
     */
    private HashMap<Integer, CaptionChannel> channels;
    private ChannelRegistry channelRegistry;

    /**
     * Registers channel 252 for "en" and 253 for "es", creates a CaptionChannel for each, and
     * activates the "en" channel through selectChannel.
     */
    public Cc608Decoder(JalvilixCC608UI captionsUI) {
        channels = new HashMap<Integer, CaptionChannel>();
        channelRegistry = new ChannelRegistry();

        // Register the channels and their language codes
        channelRegistry.register(252, "en");
        channelRegistry.register(253, "es");

        // For each channel, create the associated [[CaptionChannel]] object
        for (ChannelRegistry.ChannelEntry entry : channelRegistry.getEntries()) {
            channels.put(entry.channel, new CaptionChannel((Activity) captionsUI.getContext(),
                    entry.channel,
                    captionsUI.getParentLayout(),
                    captionsUI.getLayouts(),
                    captionsUI.getRows()));
        }

        // Select the default channel
        selectChannel(channelRegistry.channelNumberFor("en"));
    }

    /**
     * Maps the channel number back to its language and reuses selectLanguage. An unregistered
     * number gives a null language, which finds no channel and leaves none selected.
     */
    private void selectChannel(int channelIndex) {
        String language = channelRegistry.languageFor(channelIndex);
        selectLanguage(language);
    }

    /**
     * Swap the two buffers of the channel: the buffer filled off screen is shown and the shown one is hidden.
     */
    private void swapBuffers(CaptionChannel channel) {
        // Don't swap buffers if the current channel has changed
        if (this.currentChannel != channel) {
            return;
        }
        CaptionChannel.CaptionBuffer tmpBuffer = channel.displayBuffer;
        channel.displayBuffer = channel.hiddenBuffer;
        channel.hiddenBuffer = tmpBuffer;
        // The order matters because both buffers post their work to the UI thread: turning refresh
        // off first posts the clearing of the views, and the refresh posted next then draws the
        // new text on top. In the reverse order the clear would wipe the text just shown.
        channel.displayBuffer.setAutoRefresh(false);
        channel.hiddenBuffer.setAutoRefresh(true);
    }

    /**
     * Writes one character at the first free cell of the cursor row; a few codes are replaced by
     * accented or symbol characters, so 0x2a produces an acute a instead of an asterisk.
     */
    private void writeChar(CaptionChannel channel, int chr) {
        // A zero byte is padding in a pair that carries a single character, so nothing is written.
        if (chr == 0x00) {
            return;
        }

        String charString = null;
        // Extended (1) characters
        if (chr == 0x2a) {
            charString = aAcute;
        } else if (chr == 0x5c) {
            charString = eAcute;
        } else if (chr == 0x5e) {
            charString = iAcute;
        } else if (chr == 0x5f) {
            charString = oAcute;
        } else if (chr == 0x60) {
            charString = uAcute;
        } else if (chr == 0x7b) {
            charString = uAcuteBrace;
        } else if (chr == 0x7c) {
            charString = divisionSign;
        } else if (chr == 0x7d) {
            charString = capitalNTilde;
        } else if (chr == 0x7e) {
            charString = nTilde;
        } else if (chr == 0x7f) {
            charString = solidBlock;
        } else {
            charString = Character.toString((char)chr);
        }

        // In mode 2 text is built in displayBuffer, which does not refresh the views; in the other
        // modes it goes to hiddenBuffer, which refreshes them while the channel is active.
        CaptionChannel.CaptionBuffer rows = channel.mode == 2 ? channel.displayBuffer : channel.hiddenBuffer;
        rows.writeString(channel.cursorRow, charString);
    }

    private void writeChars(CaptionChannel channel,
                            int b1,
                            int b2) {
        // Characters are dropped while mode is still 0, that is, before any mode-setting control
        // code has been seen, and while textSuppressed is set.
        if (channel.mode != 0 && !channel.textSuppressed) {
            writeChar(channel, b1);
            writeChar(channel, b2);
        }
    }

    private void handlePreamble(CaptionChannel channel,
                                int b1,
                                int b2) {
        // Example: b1 0x11 and b2 0x40 give ((0x22 & 0x0e) | 0) = 2, table value 1, row 0; b1 0x18
        // with b2 0x60 gives index 1, value -1, row -2, clamped to 0.
        int row = rowForControlCode[(b1 << 1) & 0x0e | (b2 >> 5) & 0x01] - 1;
        if (row < 0) {
            row = 0;
        }
        if (row > 14) {
            row = 14;
        }
        // Second bytes 0x40-0x5f and 0x60-0x7f share the same indent table. For example, 0x52
        // gives entry 18, so the indent is 4 cells.
        int indent = (b2 >= 0x60) ? columnIndent[(b2 - 0x60)] : columnIndent[(b2 - 0x40)];

        // Roll-up captions always use the bottom row
        if (channel.mode == 1) {
            row = 14;
        }

        if (channel.mode == 2) {
            for (int i = 0; i < indent; i++) {
                channel.displayBuffer.setChar(row, i, (char)0x20);
            }
            // Filling the indent with spaces and putting a zero at the indent makes writeString,
            // which writes at the first zero cell, start right after the indent.
            channel.displayBuffer.setChar(row, indent, (char)0x00);
        } else {
            for (int i = 0; i < indent; i++) {
                channel.hiddenBuffer.setChar(row, i, (char)0x20);
            }
            channel.hiddenBuffer.setChar(row, indent, (char)0x00);
        }
        // Later characters, spaces and special characters all go to this row until the next
        // preamble.
        channel.cursorRow = row;
    }

    private void handleMiscControl(CaptionChannel channel,
                                   int b1,
                                   int b2) {
        // Example: second byte 0x2c gives code 12; any second byte outside 0x20-0x2f is logged and
        // ignored.
        int controlCode = b2 - 0x20;
        if (controlCode >= 16 || controlCode < 0) {
            Logger.logDebug(TAG, "%.3f [error-unknown bytes %02x %02x]"+ "idx:" + controlCode + " b1:" + b1 + " b2:" + b2);
            return;
        }

        switch(controlCode) {
            case 5: // roll-up with 2, 3 or 4 rows
            case 6:
            case 7:
                // Both buffers are cleared only when switching into roll-up from another mode; a
                // repeated roll-up code only changes the row count.
                if (channel.mode != 1) {
                    channel.displayBuffer.clear();
                    channel.hiddenBuffer.clear();
                }
                channel.mode = 1;
                channel.rollUpRows = 2;
                if (controlCode == 6) {
                    channel.rollUpRows = 3;
                } else if (controlCode == 7) {
                    channel.rollUpRows = 4;
                }
                break;
            case 9:
                channel.mode = 3;
                break;
            case 10: // text restart
            case 11: // text resume
                channel.mode = 4;
                break;
            case 0: // resume caption loading
                if (channel.mode != 2) {
                    channel.displayBuffer.clear();
                    channel.hiddenBuffer.clear();
                }
                channel.mode = 2;
                break;
            // Only a channel already in mode 2 swaps, which puts the text built in displayBuffer
            // on screen; from any other mode both buffers are cleared instead.
            case 15: // end of caption: show the loaded captions
                if (channel.mode == 2) {
                    swapBuffers(channel);
                } else {
                    channel.displayBuffer.clear();
                    channel.hiddenBuffer.clear();
                }
                channel.mode = 2;
                break;
            case 14: // erase non displayed memory
                if (channel.mode == 2) {
                    channel.displayBuffer.clear();
                }
                break;
            case 12: // erase buffer
                channel.hiddenBuffer.clear();
                break;
            case 13: // carriage return
                if (channel.mode == 1) {
                    // Example with 3 roll-up rows: i = 3 moves row 13's text into row 12 and
                    // clears 13, then i = 2 moves row 14 into 13 and clears 14, leaving the bottom
                    // row empty for new text.
                    for (int i = channel.rollUpRows; i > 1; i--) {
                        channel.hiddenBuffer.rollUp(15 - i + 1);
                        channel.hiddenBuffer.clearRow(15 - i + 1);
                    }
                }
                break;
            default: {
                Logger.logDebug(TAG, "Unknown mode");
                Logger.logDebug(TAG, "Unknown control code %02x %02x\n b1:"+ b1 + " b2:" + b2);
                break;
            }
        }

    }

    /**
     * Both bytes are ignored; one space is appended at the cursor.
     */
    private void writeSpace(CaptionChannel channel,
                            int b1,
                            int b2) {
        CaptionChannel.CaptionBuffer rows = channel.mode == 2 ? channel.displayBuffer : channel.hiddenBuffer;
        rows.writeString(channel.cursorRow, " ");
    }

    private void writeSpaces(CaptionChannel channel,
                             int b1,
                             int b2) {
        // Example: second byte 0x22 writes two spaces; 0x21-0x23 give one to three.
        for (int i = 0; i < b2 - 0x20; i++) {
            CaptionChannel.CaptionBuffer rows = channel.mode == 2 ? channel.displayBuffer : channel.hiddenBuffer;
            rows.writeString(channel.cursorRow, " ");
        }
    }

    private void writeSpecialChar(CaptionChannel channel,
                                  int b1,
                                  int b2) {
        // Any index outside 0-15 returns without writing anything.
        int idx = b2 - 0x30;
        if (idx < 0 || idx >= specialCharCount) {
            return;
        }

        CaptionChannel.CaptionBuffer rows = channel.mode == 2 ? channel.displayBuffer : channel.hiddenBuffer;
        rows.writeString(channel.cursorRow, specialChars[idx]);
    }


    private void handleControlPair(CaptionChannel channel,
                                   int b1,
                                   int b2) {
        // Remove parity
        b1 = b1 & 0x7F;
        // After masking, values stay in 0x00-0x7f, so the range checks below never see bit 7.
        b2 = b2 & 0x7F;

        // NOOP
        if (b1 == 0x00 && b2 == 0x00) {
            return;
        }

        // This runs before the repeat check, so even the skipped second copy of a control code
        // ends suppression.
        if (b1 >= 0x10 && b1 <= 0x1F) {
            channel.textSuppressed = false;
        }

        // Any first byte of 0x20 or above is a pair of printable characters, for example 0x48 0x69
        // writes "Hi".
        if ((b1 & 0x60) != 0) {
            // Must be a character
            writeChars(channel, b1, b2);
        } else {
            // Control codes are sent twice; skip the repeated copy
            if (channel.currentRow == b1 &&
                    channel.lastControlArg == b2) {
                // The fields are reset after a skip, so a third identical pair is treated as a new
                // control code rather than another repeat.
                channel.lastControlArg = 0;
                channel.currentRow = 0;
                return;
            }

            channel.currentRow = b1;
            channel.lastControlArg = b2;

            // Mid-row style codes are shown as a space
            if ((b1 == 0x11 || b1 == 0x19) && (b2 >= 0x20 && b2 <= 0x2f)) {
                writeSpace(channel, b1, b2);
                return;
            } else if ((b1 == 0x11 || b1 == 0x19) && (b2 >= 0x30 && b2 <= 0x3f)) {
                // Special characters
                writeSpecialChar(channel, b1, b2);
                return;
            }

            // Preamble address codes: move the cursor and indent
            if (b1 >= 0x11 && b1 <= 0x1f && b2 >= 0x40 && b2 <= 0x7f) {
                // The mid-row and special-character checks above run first, so 0x11 and 0x19 with
                // second bytes 0x20-0x3f never reach this branch.
                handlePreamble(channel, b1, b2);
                return;
            } else if ((b1 == 0x17 || b1 == 0x1f) && (b2 >= 0x21 && b2 <= 0x23)) {
                // Tab offsets
                writeSpaces(channel, b1, b2);
                return;
            } else if (b1 == 0x14 || b1 == 0x1c || b1 == 0x15 || b1 == 0x1d) {
                // These first bytes carry the mode changes, erase, carriage return and
                // end-of-caption codes decoded in handleMiscControl.
                handleMiscControl(channel, b1, b2);
                return;
            } else if (b1 >= 0x01 && b1 <= 0x0e) {
                // Suppress all characters until the next control code
                channel.textSuppressed = true;
            } else if (b1 == 0x0f) {
                // 0x0f resume true, start writing captions
                channel.textSuppressed = false;
            }
        }
    }

    /**
     * Decode a byte array.
     * @param bytes {@code byte}[] the bytes to decode.
     */
    public void decode(byte bytes[]) {
        // Example: with "en" selected, a triple beginning with 252 is handled and its two data
        // bytes are skipped, while a triple beginning with 253 is passed over one byte at a time.
        int channelIndex;
        int[] intData = MiscUtils.toIntArray(bytes);
        int hz = intData.length;
        // Stopping two positions short ensures that x + 2 is always a valid index.
        for (int x = 0; x < hz-2; ++x) {
            channelIndex = intData[x];
            if ((channelIndex == 252 || channelIndex == 253) && currentChannel != null &&
                    currentChannel.getChannelIndex() == channelIndex) {
                handleControlPair(currentChannel, intData[x+1], intData[x+2]);
                // These two increments plus the loop's own move x past the whole handled triple.
                ++x;
                ++x;
            }
        }
    }

    /**
     * Set the current language to display. Note: it is not necessary to call this method unless you want to change the displayed language.
     */
    public boolean selectLanguage(String language) {
        // An unregistered language makes channelNumberFor return 0; no channel is stored under 0,
        // so currentChannel becomes null, the method returns false, and decode ignores all data
        // until a valid language is selected.
        boolean success = false;

        int channelIndex = channelRegistry.channelNumberFor(language);
        // Deactivate the old channel
        if (currentChannel != null) {
            // The old channel is deactivated before the new one is activated, because both draw
            // into the same views: deactivation clears them and activation then redraws the new
            // channel's rows.
            currentChannel.setActive(false);
        }

        currentChannel = channels.get(channelIndex);

        // If the new channel exists, activate it
        if (currentChannel != null) {
            currentChannel.setActive(true);
            success = true;
        }
        return success;
    }

    /**
     * Clearing the buffer that is auto-refreshing also blanks the visible rows; nothing happens
     * when no channel is selected.
     */
    public void clearCaptions() {
        if (currentChannel != null) {
            currentChannel.hiddenBuffer.clear();
            currentChannel.displayBuffer.clear();
        }
    }

}
