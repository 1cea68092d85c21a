/*
 * Wraps the popup_radar_menu layout, whose FrameLayout root holds four menu item texts, an arrow
 * image and a radar name text. Its menu item IDs are the same four that PopupMenuLayoutBinding
 * looks up, so both bindings expose fields with matching names. Callers either inflate the layout
 * or bind an existing tree. bind resolves all six children by ID and either returns a binding with
 * each field set or throws NullPointerException for the first one missing.
 */
package com.example.WeatherRadar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.WeatherRadar.R;

@SuppressWarnings("unused")
public final class PopupRadarMenuBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView menuItemEtop;

  @NonNull
  public final TextView menuItemEureffin;

  @NonNull
  public final TextView menuItemHclass;

  @NonNull
  public final TextView menuItemVrad;

  @NonNull
  public final ImageView popupArrow;

  @NonNull
  public final TextView radarName;

  private PopupRadarMenuBinding(@NonNull FrameLayout rootView, @NonNull TextView menuItemEtop,
      @NonNull TextView menuItemEureffin, @NonNull TextView menuItemHclass,
      @NonNull TextView menuItemVrad, @NonNull ImageView popupArrow, @NonNull TextView radarName) {
    this.rootView = rootView;
    this.menuItemEtop = menuItemEtop;
    this.menuItemEureffin = menuItemEureffin;
    this.menuItemHclass = menuItemHclass;
    this.menuItemVrad = menuItemVrad;
    this.popupArrow = popupArrow;
    this.radarName = radarName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupRadarMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupRadarMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach; parent only shapes the root's layout parameters, and
    // attaching is left to addView, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.popup_radar_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupRadarMenuBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order: a tree missing both menu_item_vrad and radar_name reports
    // menu_item_vrad, because the search stops at the first null.
    missingId: {
      id = R.id.menu_item_etop;
      TextView menuItemEtop = ViewBindings.findChildViewById(rootView, id);
      if (menuItemEtop == null) {
        break missingId;
      }

      id = R.id.menu_item_eureffin;
      TextView menuItemEureffin = ViewBindings.findChildViewById(rootView, id);
      if (menuItemEureffin == null) {
        break missingId;
      }

      id = R.id.menu_item_hclass;
      TextView menuItemHclass = ViewBindings.findChildViewById(rootView, id);
      if (menuItemHclass == null) {
        break missingId;
      }

      id = R.id.menu_item_vrad;
      TextView menuItemVrad = ViewBindings.findChildViewById(rootView, id);
      if (menuItemVrad == null) {
        break missingId;
      }

      id = R.id.popup_arrow;
      ImageView popupArrow = ViewBindings.findChildViewById(rootView, id);
      if (popupArrow == null) {
        break missingId;
      }

      id = R.id.radar_name;
      TextView radarName = ViewBindings.findChildViewById(rootView, id);
      if (radarName == null) {
        break missingId;
      }

      // Unlike the LinearLayout-rooted popups, this cast needs a FrameLayout root, so binding a
      // tree with another root type throws ClassCastException.
      return new PopupRadarMenuBinding((FrameLayout) rootView, menuItemEtop, menuItemEureffin,
          menuItemHclass, menuItemVrad, popupArrow, radarName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
