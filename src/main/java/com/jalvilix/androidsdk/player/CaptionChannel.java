package com.jalvilix.androidsdk.player;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CaptionChannel {

    protected boolean textSuppressed;
    /**
     * Scrolling lines to roll up
     */
    protected int rollUpRows;
    /**
     * First byte of the last control code received
     */
    protected int currentRow;
    /**
     * Row that new characters are written to
     */
    protected int cursorRow;
    /**
     * Second byte of the last control code, used to skip the repeated copy of a control code
     */
    protected int lastControlArg;
    /**
     * The current mode of the CC renderer
     */
    protected int mode;
    private int channelIndex;
    private StringBuilder lineBuilder;
    protected CaptionBuffer displayBuffer;
    protected CaptionBuffer hiddenBuffer;


    public CaptionChannel(final Activity activity,
                          int channelIndex,
                          LinearLayout parentLayout,
                          final RelativeLayout rowLayouts[],
                          TextView rowViews[]) {
        mode = 0;
        cursorRow = 14;

        this.channelIndex = channelIndex;

        hiddenBuffer = new CaptionBuffer(activity, parentLayout, rowLayouts, rowViews, true);
        displayBuffer = new CaptionBuffer(activity, parentLayout, rowLayouts, rowViews, false);
        lineBuilder = new StringBuilder();
    }

    public int getChannelIndex() {
        return this.channelIndex;
    }

    protected class CaptionBuffer {
        // Rows for character rendering
        private float[] rowWeights = new float[15];
        private char[][] cellChars = new char[15][129];
        private String[] rowTexts = new String[15];
        private TextView[] rowViews;
        private boolean autoRefresh;
        private LinearLayout container;
        private RelativeLayout[] rowContainers;
        private Activity activity;

        protected CaptionBuffer(final Activity activity,
                                LinearLayout parentLayout,
                                RelativeLayout rowLayouts[],
                                TextView rowViews[],
                                boolean autoRefresh) {
            this.activity = activity;
            container = parentLayout;
            this.rowViews = rowViews;
            rowContainers = rowLayouts;
            this.autoRefresh = autoRefresh;

            // Reset every row: empty text, hidden and the default weight
            for (int i = 0; i < rowWeights.length; i++) {
                rowTexts[i] = "";
                rowContainers[i].setVisibility(View.INVISIBLE);
                rowWeights[i] = 2;
            }

            layoutRows();
        }

        private void clearDisplay() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < rowWeights.length; i++) {
                        rowViews[i].setText("");
                        rowContainers[i].setVisibility(View.INVISIBLE);
                        rowWeights[i] = 2;
                    }
                    layoutRows();
                }
            });
        }

        /**
         * Applies the row weights to the row layouts and the container view holding the rows
         */
        private void layoutRows() {
            float sum = 0;
            for (int i = 0; i < 15; i++) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowContainers[i].getLayoutParams();

                // Height 0 lets the weight decide the row height
                params.height = 0;
                params.weight = rowWeights[i];

                // Setting weight to 0 requires setting height to WRAP_CONTENT. By setting the
                // height to WRAP_CONTENT, no blank space is left for the row.
                if (rowWeights[i] == 0) {
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
                sum += rowWeights[i];
                rowContainers[i].setLayoutParams(params);
            }

            container.setWeightSum(sum);
            container.invalidate();
        }

        /**
         * Updates the values of the text block as well as the layout weights for the row holding the argument.
         *
         * @param row index of the row to refresh
         */
        private void refreshRow(final int row) {
            if (lineBuilder.length() > 0) {
                lineBuilder.delete(0, lineBuilder.length() - 1);
            }

            char[] rowArray = cellChars[row];
            for (int i = 0; i < rowArray.length; i++) {
                if (rowArray[i] == '\0') {
                    lineBuilder.append('\u0000');
                } else {
                    lineBuilder.append(rowArray[i]);
                }
            }

            final String text = lineBuilder.toString().trim();

            rowTexts[row] = text;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set the text and only show (update weights/heights) the row if it has text
                    rowViews[row].setText(text);
                    if (text.length() == 0 && rowContainers[row].getVisibility() != View.INVISIBLE) {
                        rowContainers[row].setVisibility(View.INVISIBLE);
                        rowWeights[row] = 2;
                    } else if (text.length() > 0 && rowContainers[row].getVisibility() != View.VISIBLE) {
                        rowContainers[row].setVisibility(View.VISIBLE);
                        rowWeights[row] = 0;
                    } else {
                        return; // Do not adjust the weights or heights
                    }

                    layoutRows();
                }
            });
        }

        protected void clear() {
            for (int i = 0; i < 15; i++) {
                clearRow(i);
            }
        }

        protected void clearRow(int row) {
            char[] rowArray = cellChars[row];
            for (int i = 0; i < rowArray.length; i++) {
                rowArray[i] = '\u0000';
            }
            rowTexts[row] = "";

            if (autoRefresh) {
                refreshRow(row);
            }
        }

        protected void setChar(int row, int index, char c) {
            cellChars[row][index] = c;

            if (autoRefresh) {
                refreshRow(row);
            }
        }

        protected void writeString(int row, String characters) {
            char[] rowArray = cellChars[row];

            for (int i = 0; i < rowArray.length; i++) {
                if (rowArray[i] == '\0') {
                    for (int j = 0; j < characters.length(); j++) {
                        if (i + j >= rowArray.length) {
                            break;
                        }
                        rowArray[i + j] = characters.charAt(j);
                    }
                    break;
                }
            }

            if (autoRefresh) {
                refreshRow(row);
            }
        }

        protected void setAutoRefresh(boolean autoRefresh) {
            this.autoRefresh = autoRefresh;

            if (autoRefresh) {
                // Refresh contents
                for (int i = 0; i < 15; i++) {
                    refreshRow(i);
                }
            } else {
                // Clear display
                clearDisplay();
            }
        }

        protected void rollUp(int fromRow) {
            clearRow(fromRow - 1);
            writeString(fromRow - 1, rowTexts[fromRow]);
        }
    }

    protected void setActive(boolean active) {
        hiddenBuffer.setAutoRefresh(active);
        displayBuffer.setAutoRefresh(false);
    }
}
