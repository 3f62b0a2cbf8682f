package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdk.LayoutIds;
import com.jalvilix.androidsdk.ResourceIds;

import java.util.ArrayList;

/**
 * Class defining UI for Closed Caption Settings
 *
 */
public class JalvilixCCSettingsUI extends RelativeLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, JalvilixSteppedSeekBarUI.OnStepChangeListener {

    private Context context;
    private RadioGroup typefaceGroup;
    private JalvilixSteppedSeekBarUI fontScaleSeekBar;
    private JalvilixSteppedSeekBarUI textOpacitySeekBar;
    private JalvilixSteppedSeekBarUI backgroundOpacitySeekBar;

    private JalvilixCCUI.CaptionStyleListener listener;
    /**
     * typefaces, typefaceLabels and typefaceIds must stay index-aligned, each with four entries
     * matching the radio buttons in the layout.
     */
    private final Typeface[] typefaces = new Typeface[] { Typeface.DEFAULT, Typeface.SERIF, Typeface.SANS_SERIF, Typeface.MONOSPACE };
    private final String[] typefaceLabels = new String[] { "Default", "Serif", "Sans Serif", "Monospace" };
    /**
     * Indexed by seekbar step 0 to 2; these sizes match the thresholds used in
     * JalvilixCC608UI.setTextSize.
     */
    private final int[] fontSizes = new int[] { 12, 18, 24 };
    private View settingsView;
    private final ArrayList<Integer> typefaceIds = new ArrayList<>();
    private boolean inflated = false;

    /**
     * Constructor for creating default settings layout with context of current application
     * and attribute set.
     *
     * @param context - Context of the current application
     * @param attrs - Various set of Attributes supported
     */
    public JalvilixCCSettingsUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Function for populating the labels of typefaces.
     */
    private void populateTypefaceLabels() {
        // Assumes the radio group's children, in order, are RadioButtons for the four typefaces.
        for (int tt=0; tt<typefaces.length; tt++) {
            ((RadioButton) typefaceGroup.getChildAt(tt)).setText(typefaceLabels[tt]);
        }
    }

    /**
     * Method to synchronize the selections with the current caption style.
     */
    private void syncSelections() {
        // Typeface
        Typeface currentTypeface = listener.getTypeface();
        // Typeface comparison uses equals; if no entry matches, no button is checked.
        if (currentTypeface != null) {
            for (int tt=0; tt<typefaces.length; tt++) {
                if (typefaces[tt].equals(currentTypeface)) {
                    typefaceGroup.check(typefaceIds.get(tt));
                }
            }
        } else {
            // A null typeface selects the first button, which is Default.
            typefaceGroup.check(typefaceIds.get(0));
        }

        // Font scale
        int currentFontSize = listener.getFontSize();
        // Font sizes are snapped down to a step: 24 and above is step 2, 18 to 23 is step 1, and
        // anything smaller is step 0.
        int initScaleStep = 0;
        if (currentFontSize >= 24) {
            initScaleStep = 2;
        } else if (currentFontSize >= 18) {
            initScaleStep = 1;
        }
        fontScaleSeekBar.setCurrentStep(initScaleStep);
    }

    /**
     * Function for attaching listeners to the typeface group and the font scale seekbar
     */
    private void attachListeners() {
        typefaceGroup.setOnCheckedChangeListener(this);
        fontScaleSeekBar.setOnStepChangeListener(this);
    }

    /**
     * Function for detaching listeners from the typeface group and the font scale seekbar
     */
    private void detachListeners() {
        typefaceGroup.setOnCheckedChangeListener(null);
        fontScaleSeekBar.setOnStepChangeListener(null);
    }

    /**
     * Function applying the font size for the selected step of the font scale seekbar
     *
     * @param seekBar - Current seekbar UI reference
     * @param currentStep - Current step on the seekbar to set the current font size.
     */
    @Override
    public void onStepChanged(JalvilixSteppedSeekBarUI seekBar, int currentStep) {
        if (seekBar.getId() == fontScaleSeekBar.getId()) {
            listener.setFontSize(fontSizes[currentStep]);
        }
    }

    /**
     * Function to remove the settings layout view from its parent
     * and also removing the attached listeners.
     */
    public void hide() {
        // Listeners are detached before the view is removed.
        detachListeners();
        removeView( settingsView );
    }

    /**
     * Function for inflating the settings layout and setting up its UI elements.
     */
    private void inflateSettings() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        settingsView = layoutInflater.inflate( LayoutIds.cc_settings_menu, null );

        // UI setup
        typefaceGroup = (RadioGroup) settingsView.findViewById(ResourceIds.typeface);
        // These ids are added only once, because inflated stops a second inflation; otherwise the
        // list would grow and indexOf would still find the first entries.
        typefaceIds.add(ResourceIds.typeface_0);
        typefaceIds.add(ResourceIds.typeface_1);
        typefaceIds.add(ResourceIds.typeface_2);
        typefaceIds.add(ResourceIds.typeface_3);
        fontScaleSeekBar = (JalvilixSteppedSeekBarUI) settingsView.findViewById(ResourceIds.font_scale_seekbar);
        // Two steps of layout gives three positions, 0 to 2, matching fontSizes.
        fontScaleSeekBar.layoutSteps(2);
        textOpacitySeekBar = (JalvilixSteppedSeekBarUI) settingsView.findViewById(ResourceIds.text_opacity_seekbar);
        textOpacitySeekBar.layoutSteps(2);
        backgroundOpacitySeekBar = (JalvilixSteppedSeekBarUI) settingsView.findViewById(ResourceIds.background_opacity_seekbar);
        backgroundOpacitySeekBar.layoutSteps(2);

        ImageView backgroundImage = (ImageView) settingsView.findViewById(ResourceIds.background_image);
        backgroundImage.setOnClickListener(this);

        // Assign labels after group load
        populateTypefaceLabels();

        inflated = true;
    }

    /**
     * Function for adding view to make settings to reflect on the current
     * caption content.
     *
     * @param listener caption style listener for setting font size and style.
     */
    public void show( JalvilixCCUI.CaptionStyleListener listener ) {
        // The settings view is inflated once and reused on later shows.
        if (!inflated) inflateSettings();
        this.listener = listener;
        // The selections are synced before the listeners are attached, so restoring the current
        // style does not call back into the listener and reapply it.
        syncSelections();
        attachListeners();
        // Calling show twice without hide adds a view that already has a parent, which throws
        // IllegalStateException.
        addView( settingsView );
        settingsView.bringToFront();
    }

    /**
     * Function for applying the typeface when the user selects one in the
     * settings view.
     * @param text_typefaceGroup RadioGroup for setting the text typeface when use selects one type face.
     * @param checkedId the unique id of the radio buttons.
     */
    @Override
    public void onCheckedChanged( RadioGroup text_typefaceGroup, int checkedId ) {
        if ( text_typefaceGroup.getId() == typefaceGroup.getId() ) {
            // If checkedId is not one of the four ids, indexOf returns -1 and the array access
            // throws.
            listener.setTypeface(typefaces[typefaceIds.indexOf(checkedId)]); //Set typeface for selected radio button
        }
    }

    /**
     * Function for to remove the view when use taps on the background image of the
     * settings view.
     * @param v View of the clicked response.
     */
    @Override
    public void onClick( View v ) {
        // A tap on the background image closes the settings.
        if ( v.getId() == ResourceIds.background_image ) {
            hide();
        }
    }

}
