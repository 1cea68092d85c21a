/*
 * Binds the views of the interactive radar layout to typed, final fields so callers can reach each
 * control without their own id lookups. Both inflate overloads build the view tree from the layout
 * resource and pass its root to bind. bind looks up fifty required children by id in a fixed
 * order. Only when every one is found does it hand them, with the root cast to RelativeLayout, to
 * the private constructor. The first absent id stops the lookup and raises a NullPointerException
 * naming that resource, so a binding either holds every view or is never created.
 */
package com.example.WeatherRadar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.WeatherRadar.R;

import org.maplibre.android.maps.MapView;

public final class ActivityInteractiveRadarBinding implements ViewBinding {
    /**
     * Root of the inflated layout, returned by getRoot. Its type is fixed by the cast in bind, so
     * a layout whose top element is not a RelativeLayout fails there with ClassCastException,
     * after all child lookups have already succeeded.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Field names follow the layout ids as they stand, including the capital first letter here,
     * because bind fills each field from the R.id constant of the same spelling.
     */
    @NonNull
    public final ImageButton LocateToPositionButton;

    @NonNull
    public final TextView VersionText;

    @NonNull
    public final ImageButton attributionsButton;

    @NonNull
    public final LinearLayout attributionsButtonContainer;

    @NonNull
    public final TextView attributionsButtonText;

    /**
     * Filled from the snake_case id basemap_selector_button; the camel-case field name differs
     * from the id, so a search for the id text will not find this field.
     */
    @NonNull
    public final ImageButton basemapSelectorButton;

    @NonNull
    public final FrameLayout buttonContainer;

    @NonNull
    public final LinearLayout buttonLayout;

    @NonNull
    public final LinearLayout controlsLayout;

    @NonNull
    public final TextView customAttribution;

    @NonNull
    public final CheckBox customLocationToggle;

    @NonNull
    public final TextView distanceLabel;

    @NonNull
    public final SeekBar distanceSlider;

    @NonNull
    public final CheckBox gpsToggle;

    @NonNull
    public final TextView gpsZoomLabel;

    @NonNull
    public final SeekBar gpsZoomSlider;

    @NonNull
    public final ImageButton helpButton;

    @NonNull
    public final LinearLayout helpButtonContainer;

    @NonNull
    public final TextView helpButtonText;

    @NonNull
    public final ImageView legendImageView;

    /**
     * The four lightning duration buttons are separate fields with separate ids; nothing here
     * groups them, so any shared handling must be set up by the caller on each one.
     */
    @NonNull
    public final Button lightning1hButton;

    @NonNull
    public final Button lightning2hButton;

    @NonNull
    public final Button lightning4hButton;

    @NonNull
    public final Button lightning8hButton;

    @NonNull
    public final TextView lightningDisplay;

    @NonNull
    public final CheckBox lightningIconToggle;

    @NonNull
    public final CheckBox lightningToggle;

    @NonNull
    public final ProgressBar loadingProgress;

    /**
     * MapLibre map view held as a plain reference; the binding never calls any of its lifecycle
     * methods, so the owner of the binding has to drive them.
     */
    @NonNull
    public final MapView mapView;

    @NonNull
    public final ImageButton menuButton;

    @NonNull
    public final FrameLayout menuContainer;

    @NonNull
    public final LinearLayout menuLayout;

    @NonNull
    public final CheckBox notificationToggle;

    @NonNull
    public final ImageButton observationsSelectorButton;

    @NonNull
    public final TextView opacityLabel;

    @NonNull
    public final SeekBar opacitySlider;

    @NonNull
    public final CheckBox performancecheckbox;

    @NonNull
    public final CheckBox radarToggle;

    @NonNull
    public final ImageButton refreshButton;

    /**
     * Declared as Button rather than ImageButton like the other selector controls; the layout
     * element under this id must be that type or the lookup in bind fails with ClassCastException.
     */
    @NonNull
    public final Button satelliteSelectorButton;

    @NonNull
    public final Button setCustomLocationButton;

    @NonNull
    public final TextView showAllLightningLabel;

    @NonNull
    public final CheckBox smallerFontCheckbox;

    @NonNull
    public final Button supportButton;

    @NonNull
    public final TextView timeLabel;

    @NonNull
    public final TextView timeRangeLabel;

    @NonNull
    public final SeekBar timeRangeSlider;

    @NonNull
    public final SeekBar timeSlider;

    @NonNull
    public final TextView updateIntervalLabel;

    @NonNull
    public final SeekBar updateIntervalSlider;

    private ActivityInteractiveRadarBinding(@NonNull final RelativeLayout rootView, @NonNull final ImageButton LocateToPositionButton, @NonNull final TextView VersionText, @NonNull final ImageButton attributionsButton, @NonNull final LinearLayout attributionsButtonContainer, @NonNull final TextView attributionsButtonText, @NonNull final ImageButton basemapSelectorButton, @NonNull final FrameLayout buttonContainer, @NonNull final LinearLayout buttonLayout, @NonNull final LinearLayout controlsLayout, @NonNull final TextView customAttribution, @NonNull final CheckBox customLocationToggle, @NonNull final TextView distanceLabel, @NonNull final SeekBar distanceSlider, @NonNull final CheckBox gpsToggle, @NonNull final TextView gpsZoomLabel, @NonNull final SeekBar gpsZoomSlider, @NonNull final ImageButton helpButton, @NonNull final LinearLayout helpButtonContainer, @NonNull final TextView helpButtonText, @NonNull final ImageView legendImageView, @NonNull final Button lightning1hButton, @NonNull final Button lightning2hButton, @NonNull final Button lightning4hButton, @NonNull final Button lightning8hButton, @NonNull final TextView lightningDisplay, @NonNull final CheckBox lightningIconToggle, @NonNull final CheckBox lightningToggle, @NonNull final ProgressBar loadingProgress, @NonNull final MapView mapView, @NonNull final ImageButton menuButton, @NonNull final FrameLayout menuContainer, @NonNull final LinearLayout menuLayout, @NonNull final CheckBox notificationToggle, @NonNull final ImageButton observationsSelectorButton, @NonNull final TextView opacityLabel, @NonNull final SeekBar opacitySlider, @NonNull final CheckBox performancecheckbox, @NonNull final CheckBox radarToggle, @NonNull final ImageButton refreshButton, @NonNull final Button satelliteSelectorButton, @NonNull final Button setCustomLocationButton, @NonNull final TextView showAllLightningLabel, @NonNull final CheckBox smallerFontCheckbox, @NonNull final Button supportButton, @NonNull final TextView timeLabel, @NonNull final TextView timeRangeLabel, @NonNull final SeekBar timeRangeSlider, @NonNull final SeekBar timeSlider, @NonNull final TextView updateIntervalLabel, @NonNull final SeekBar updateIntervalSlider) {
        // Plain reference assignments: no view is created, copied or modified, and the binding
        // shares the views with the view tree they came from.
        this.rootView = rootView;
        this.LocateToPositionButton = LocateToPositionButton;
        this.VersionText = VersionText;
        this.attributionsButton = attributionsButton;
        this.attributionsButtonContainer = attributionsButtonContainer;
        this.attributionsButtonText = attributionsButtonText;
        this.basemapSelectorButton = basemapSelectorButton;
        this.buttonContainer = buttonContainer;
        this.buttonLayout = buttonLayout;
        this.controlsLayout = controlsLayout;
        this.customAttribution = customAttribution;
        this.customLocationToggle = customLocationToggle;
        this.distanceLabel = distanceLabel;
        this.distanceSlider = distanceSlider;
        this.gpsToggle = gpsToggle;
        this.gpsZoomLabel = gpsZoomLabel;
        this.gpsZoomSlider = gpsZoomSlider;
        this.helpButton = helpButton;
        this.helpButtonContainer = helpButtonContainer;
        this.helpButtonText = helpButtonText;
        this.legendImageView = legendImageView;
        this.lightning1hButton = lightning1hButton;
        this.lightning2hButton = lightning2hButton;
        this.lightning4hButton = lightning4hButton;
        this.lightning8hButton = lightning8hButton;
        this.lightningDisplay = lightningDisplay;
        this.lightningIconToggle = lightningIconToggle;
        this.lightningToggle = lightningToggle;
        this.loadingProgress = loadingProgress;
        this.mapView = mapView;
        this.menuButton = menuButton;
        this.menuContainer = menuContainer;
        this.menuLayout = menuLayout;
        this.notificationToggle = notificationToggle;
        this.observationsSelectorButton = observationsSelectorButton;
        this.opacityLabel = opacityLabel;
        this.opacitySlider = opacitySlider;
        this.performancecheckbox = performancecheckbox;
        this.radarToggle = radarToggle;
        this.refreshButton = refreshButton;
        this.satelliteSelectorButton = satelliteSelectorButton;
        this.setCustomLocationButton = setCustomLocationButton;
        this.showAllLightningLabel = showAllLightningLabel;
        this.smallerFontCheckbox = smallerFontCheckbox;
        this.supportButton = supportButton;
        this.timeLabel = timeLabel;
        this.timeRangeLabel = timeRangeLabel;
        this.timeRangeSlider = timeRangeSlider;
        this.timeSlider = timeSlider;
        this.updateIntervalLabel = updateIntervalLabel;
        this.updateIntervalSlider = updateIntervalSlider;
    }

    /**
     * Returns the same object that was passed to bind, typed as RelativeLayout; this is the view
     * to set as content or add to a container, and the fields all point at its descendants.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Delegates with a null parent and no attachment, so the inflater has no parent to derive the
     * root's layout parameters from; use the three-argument form when a parent is known.
     */
    @NonNull
    public static ActivityInteractiveRadarBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityInteractiveRadarBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // Always inflates with attachToRoot false, even when the caller asked to attach, so that
        // inflate returns the layout's own root instead of the parent; the parent, if given, still
        // supplies layout parameters.
        final View root = inflater.inflate(R.layout.activity_interactive_radar, parent, false);
        // Attachment is done by hand after inflation, which keeps the returned binding rooted at
        // the layout and not at the parent.
        if (attachToParent) {
            // Requires a non-null parent whenever attachToParent is true; passing null with true
            // throws NullPointerException here, before any binding is built.
            parent.addView(root);
        }
        // The freshly inflated tree goes through the same checks as any other root, so a layout
        // missing a required id throws from here.
        return bind(root);
    }

    /**
     * Fills the binding from an existing view tree. Each required id is looked up among the
     * descendants of rootView, and every result is checked for null before the next lookup. On
     * success it returns a new binding; on the first failure it throws, so no partially filled
     * binding is ever returned.
     */
    @NonNull
    public static ActivityInteractiveRadarBinding bind(@NonNull final View rootView) {
        // Leaves the block with the id of the first view that could not be found.
        int id;
        // The labeled block is left by break as soon as a lookup returns null, skipping the return
        // at its end. Execution then falls through to the error path below with id still holding
        // the failing resource. For example, if helpButton and mapView are both absent, the
        // message names helpButton, because it is checked first.
        missingId: {
            id = R.id.LocateToPositionButton;
            // The generic lookup result takes the declared variable type, so a view of another
            // class under this id fails with ClassCastException at this assignment rather than
            // with the missing-view error.
            final ImageButton LocateToPositionButton = ViewBindings.findChildViewById(rootView, id);
            if (LocateToPositionButton == null) {
                break missingId;
            }

            id = R.id.VersionText;
            final TextView VersionText = ViewBindings.findChildViewById(rootView, id);
            if (VersionText == null) {
                break missingId;
            }

            id = R.id.attributionsButton;
            final ImageButton attributionsButton = ViewBindings.findChildViewById(rootView, id);
            if (attributionsButton == null) {
                break missingId;
            }

            id = R.id.attributionsButtonContainer;
            final LinearLayout attributionsButtonContainer = ViewBindings.findChildViewById(rootView, id);
            if (attributionsButtonContainer == null) {
                break missingId;
            }

            id = R.id.attributionsButtonText;
            final TextView attributionsButtonText = ViewBindings.findChildViewById(rootView, id);
            if (attributionsButtonText == null) {
                break missingId;
            }

            // Lookup uses the snake_case id; the local and field names are its camel-case form.
            id = R.id.basemap_selector_button;
            final ImageButton basemapSelectorButton = ViewBindings.findChildViewById(rootView, id);
            if (basemapSelectorButton == null) {
                break missingId;
            }

            id = R.id.buttonContainer;
            final FrameLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
            if (buttonContainer == null) {
                break missingId;
            }

            id = R.id.buttonLayout;
            final LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
            if (buttonLayout == null) {
                break missingId;
            }

            id = R.id.controlsLayout;
            final LinearLayout controlsLayout = ViewBindings.findChildViewById(rootView, id);
            if (controlsLayout == null) {
                break missingId;
            }

            id = R.id.custom_attribution;
            final TextView customAttribution = ViewBindings.findChildViewById(rootView, id);
            if (customAttribution == null) {
                break missingId;
            }

            id = R.id.customLocationToggle;
            final CheckBox customLocationToggle = ViewBindings.findChildViewById(rootView, id);
            if (customLocationToggle == null) {
                break missingId;
            }

            id = R.id.distanceLabel;
            final TextView distanceLabel = ViewBindings.findChildViewById(rootView, id);
            if (distanceLabel == null) {
                break missingId;
            }

            id = R.id.distanceSlider;
            final SeekBar distanceSlider = ViewBindings.findChildViewById(rootView, id);
            if (distanceSlider == null) {
                break missingId;
            }

            id = R.id.gpsToggle;
            final CheckBox gpsToggle = ViewBindings.findChildViewById(rootView, id);
            if (gpsToggle == null) {
                break missingId;
            }

            // The GPS zoom label and slider are looked up and checked separately; the binding does
            // not require that one sits next to the other in the layout, only that both ids exist
            // under the root.
            id = R.id.gps_zoom_label;
            final TextView gpsZoomLabel = ViewBindings.findChildViewById(rootView, id);
            if (gpsZoomLabel == null) {
                break missingId;
            }

            id = R.id.gps_zoom_slider;
            final SeekBar gpsZoomSlider = ViewBindings.findChildViewById(rootView, id);
            if (gpsZoomSlider == null) {
                break missingId;
            }

            id = R.id.helpButton;
            final ImageButton helpButton = ViewBindings.findChildViewById(rootView, id);
            if (helpButton == null) {
                break missingId;
            }

            id = R.id.helpButtonContainer;
            final LinearLayout helpButtonContainer = ViewBindings.findChildViewById(rootView, id);
            if (helpButtonContainer == null) {
                break missingId;
            }

            id = R.id.helpButtonText;
            final TextView helpButtonText = ViewBindings.findChildViewById(rootView, id);
            if (helpButtonText == null) {
                break missingId;
            }

            id = R.id.legendImageView;
            final ImageView legendImageView = ViewBindings.findChildViewById(rootView, id);
            if (legendImageView == null) {
                break missingId;
            }

            // The four lightning buttons are checked in ascending order of their ids, 1h to 8h, so
            // when several are absent the message reports the lowest one.
            id = R.id.lightning_1h_button;
            final Button lightning1hButton = ViewBindings.findChildViewById(rootView, id);
            if (lightning1hButton == null) {
                break missingId;
            }

            id = R.id.lightning_2h_button;
            final Button lightning2hButton = ViewBindings.findChildViewById(rootView, id);
            if (lightning2hButton == null) {
                break missingId;
            }

            id = R.id.lightning_4h_button;
            final Button lightning4hButton = ViewBindings.findChildViewById(rootView, id);
            if (lightning4hButton == null) {
                break missingId;
            }

            id = R.id.lightning_8h_button;
            final Button lightning8hButton = ViewBindings.findChildViewById(rootView, id);
            if (lightning8hButton == null) {
                break missingId;
            }

            id = R.id.lightningDisplay;
            final TextView lightningDisplay = ViewBindings.findChildViewById(rootView, id);
            if (lightningDisplay == null) {
                break missingId;
            }

            id = R.id.lightningIconToggle;
            final CheckBox lightningIconToggle = ViewBindings.findChildViewById(rootView, id);
            if (lightningIconToggle == null) {
                break missingId;
            }

            id = R.id.lightningToggle;
            final CheckBox lightningToggle = ViewBindings.findChildViewById(rootView, id);
            if (lightningToggle == null) {
                break missingId;
            }

            id = R.id.loadingProgress;
            final ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
            if (loadingProgress == null) {
                break missingId;
            }

            // The map view is found like any other child; nothing here initialises the map or
            // calls its lifecycle methods.
            id = R.id.mapView;
            final MapView mapView = ViewBindings.findChildViewById(rootView, id);
            if (mapView == null) {
                break missingId;
            }

            id = R.id.menuButton;
            final ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
            if (menuButton == null) {
                break missingId;
            }

            id = R.id.menuContainer;
            final FrameLayout menuContainer = ViewBindings.findChildViewById(rootView, id);
            if (menuContainer == null) {
                break missingId;
            }

            id = R.id.menuLayout;
            final LinearLayout menuLayout = ViewBindings.findChildViewById(rootView, id);
            if (menuLayout == null) {
                break missingId;
            }

            id = R.id.notificationToggle;
            final CheckBox notificationToggle = ViewBindings.findChildViewById(rootView, id);
            if (notificationToggle == null) {
                break missingId;
            }

            id = R.id.observationsSelectorButton;
            final ImageButton observationsSelectorButton = ViewBindings.findChildViewById(rootView, id);
            if (observationsSelectorButton == null) {
                break missingId;
            }

            id = R.id.opacityLabel;
            final TextView opacityLabel = ViewBindings.findChildViewById(rootView, id);
            if (opacityLabel == null) {
                break missingId;
            }

            id = R.id.opacitySlider;
            final SeekBar opacitySlider = ViewBindings.findChildViewById(rootView, id);
            if (opacitySlider == null) {
                break missingId;
            }

            // The id spelling is used as it stands; the field of the same name is filled from this
            // lookup.
            id = R.id.performancecheckbox;
            final CheckBox performancecheckbox = ViewBindings.findChildViewById(rootView, id);
            if (performancecheckbox == null) {
                break missingId;
            }

            id = R.id.radarToggle;
            final CheckBox radarToggle = ViewBindings.findChildViewById(rootView, id);
            if (radarToggle == null) {
                break missingId;
            }

            id = R.id.refreshButton;
            final ImageButton refreshButton = ViewBindings.findChildViewById(rootView, id);
            if (refreshButton == null) {
                break missingId;
            }

            id = R.id.satelliteSelectorButton;
            final Button satelliteSelectorButton = ViewBindings.findChildViewById(rootView, id);
            if (satelliteSelectorButton == null) {
                break missingId;
            }

            id = R.id.setCustomLocationButton;
            final Button setCustomLocationButton = ViewBindings.findChildViewById(rootView, id);
            if (setCustomLocationButton == null) {
                break missingId;
            }

            // Another snake_case id whose field name is the camel-case form.
            id = R.id.show_all_lightning_label;
            final TextView showAllLightningLabel = ViewBindings.findChildViewById(rootView, id);
            if (showAllLightningLabel == null) {
                break missingId;
            }

            id = R.id.smaller_font_checkbox;
            final CheckBox smallerFontCheckbox = ViewBindings.findChildViewById(rootView, id);
            if (smallerFontCheckbox == null) {
                break missingId;
            }

            id = R.id.supportButton;
            final Button supportButton = ViewBindings.findChildViewById(rootView, id);
            if (supportButton == null) {
                break missingId;
            }

            id = R.id.timeLabel;
            final TextView timeLabel = ViewBindings.findChildViewById(rootView, id);
            if (timeLabel == null) {
                break missingId;
            }

            id = R.id.time_range_label;
            final TextView timeRangeLabel = ViewBindings.findChildViewById(rootView, id);
            if (timeRangeLabel == null) {
                break missingId;
            }

            id = R.id.time_range_slider;
            final SeekBar timeRangeSlider = ViewBindings.findChildViewById(rootView, id);
            if (timeRangeSlider == null) {
                break missingId;
            }

            id = R.id.timeSlider;
            final SeekBar timeSlider = ViewBindings.findChildViewById(rootView, id);
            if (timeSlider == null) {
                break missingId;
            }

            id = R.id.updateIntervalLabel;
            final TextView updateIntervalLabel = ViewBindings.findChildViewById(rootView, id);
            if (updateIntervalLabel == null) {
                break missingId;
            }

            // Last of the fifty checks; reaching the return below means every required view was
            // found.
            id = R.id.updateIntervalSlider;
            final SeekBar updateIntervalSlider = ViewBindings.findChildViewById(rootView, id);
            if (updateIntervalSlider == null) {
                break missingId;
            }

            // The cast of rootView to RelativeLayout happens only after all lookups pass, so a
            // wrong root type surfaces as ClassCastException instead of the missing-view message.
            // The argument order here must mirror the constructor's parameter list.
            return new ActivityInteractiveRadarBinding((RelativeLayout) rootView, LocateToPositionButton,
                    VersionText, attributionsButton, attributionsButtonContainer, attributionsButtonText,
                    basemapSelectorButton, buttonContainer, buttonLayout, controlsLayout, customAttribution,
                    customLocationToggle, distanceLabel, distanceSlider, gpsToggle, gpsZoomLabel,
                    gpsZoomSlider, helpButton, helpButtonContainer, helpButtonText, legendImageView,
                    lightning1hButton, lightning2hButton, lightning4hButton, lightning8hButton,
                    lightningDisplay, lightningIconToggle, lightningToggle, loadingProgress, mapView,
                    menuButton, menuContainer, menuLayout, notificationToggle, observationsSelectorButton,
                    opacityLabel, opacitySlider, performancecheckbox, radarToggle, refreshButton,
                    satelliteSelectorButton, setCustomLocationButton, showAllLightningLabel,
                    smallerFontCheckbox, supportButton, timeLabel, timeRangeLabel, timeRangeSlider,
                    timeSlider, updateIntervalLabel, updateIntervalSlider);
        }
        // Reached only through a break out of the labeled block. getResourceName turns the numeric
        // id into its full package:type/name form so the message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        // Throws NullPointerException with the resolved resource name appended, so a layout that
        // lacks a required element fails at binding time instead of later when the field is used.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
