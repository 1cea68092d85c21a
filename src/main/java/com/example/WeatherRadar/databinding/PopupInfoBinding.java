/*
 * Wraps the popup_info layout, exposing its timestamp text, arrow image, popup text and radar name
 * text as typed final fields. An instance is made only through bind, either directly on an
 * existing tree or through an inflate overload that inflates popup_info first. bind checks the
 * four children in declaration order and stops at the first one absent, so a returned binding
 * never holds a null view.
 */
package com.example.WeatherRadar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.WeatherRadar.R;

@SuppressWarnings("unused")
public final class PopupInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView localTimestamp;

  @NonNull
  public final ImageView popupArrow;

  @NonNull
  public final TextView popupText;

  @NonNull
  public final TextView radarName;

  private PopupInfoBinding(@NonNull LinearLayout rootView, @NonNull TextView localTimestamp,
      @NonNull ImageView popupArrow, @NonNull TextView popupText, @NonNull TextView radarName) {
    this.rootView = rootView;
    this.localTimestamp = localTimestamp;
    this.popupArrow = popupArrow;
    this.popupText = popupText;
    this.radarName = radarName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root gets no parent-derived layout parameters and stays
    // detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupInfoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.local_timestamp;
      TextView localTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (localTimestamp == null) {
        break missingId;
      }

      id = R.id.popup_arrow;
      ImageView popupArrow = ViewBindings.findChildViewById(rootView, id);
      if (popupArrow == null) {
        break missingId;
      }

      id = R.id.popup_text;
      TextView popupText = ViewBindings.findChildViewById(rootView, id);
      if (popupText == null) {
        break missingId;
      }

      id = R.id.radar_name;
      TextView radarName = ViewBindings.findChildViewById(rootView, id);
      if (radarName == null) {
        break missingId;
      }

      return new PopupInfoBinding((LinearLayout) rootView, localTimestamp, popupArrow, popupText,
          radarName);
    }
    // Reached only through a break, with id naming the lookup that returned null; a tree lacking
    // popup_arrow fails here after local_timestamp succeeded, and the exception reports the
    // popup_arrow resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
