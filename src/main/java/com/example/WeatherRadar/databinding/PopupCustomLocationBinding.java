/*
 * Wraps the popup_custom_location layout so callers reach its delete button, move button and text
 * through typed fields instead of repeated lookups. Both inflate methods build the view tree and
 * hand its root to bind, which can also be called on a tree inflated elsewhere. bind throws if any
 * of the three children is missing, so a returned object has every field set.
 */
package com.example.WeatherRadar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.WeatherRadar.R;

@SuppressWarnings("unused")
public final class PopupCustomLocationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonDelete;

  @NonNull
  public final Button buttonMove;

  @NonNull
  public final TextView popupText;

  private PopupCustomLocationBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonDelete, @NonNull Button buttonMove, @NonNull TextView popupText) {
    this.rootView = rootView;
    this.buttonDelete = buttonDelete;
    this.buttonMove = buttonMove;
    this.popupText = popupText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupCustomLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupCustomLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here: parent only supplies layout parameters, and the addView below
    // does the attaching, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.popup_custom_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupCustomLocationBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it still holds the failing ID; if button_move
    // is absent, the message names button_move even though button_delete was found.
    missingId: {
      id = R.id.button_delete;
      Button buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.button_move;
      Button buttonMove = ViewBindings.findChildViewById(rootView, id);
      if (buttonMove == null) {
        break missingId;
      }

      id = R.id.popup_text;
      TextView popupText = ViewBindings.findChildViewById(rootView, id);
      if (popupText == null) {
        break missingId;
      }

      return new PopupCustomLocationBinding((LinearLayout) rootView, buttonDelete, buttonMove,
          popupText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
