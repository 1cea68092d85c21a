/*
 * Wraps the popup_menu_layout layout, giving typed access to its four text views with the IDs
 * menu_item_etop, menu_item_eureffin, menu_item_hclass and menu_item_vrad. inflate builds the tree
 * and passes its root to bind, which looks up each item under that root and returns a binding
 * holding all four. A missing item stops construction with a NullPointerException naming its
 * resource ID, so callers never get a binding with an absent item.
 */
package com.example.WeatherRadar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.WeatherRadar.R;

@SuppressWarnings("unused")
public final class PopupMenuLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView menuItemEtop;

  @NonNull
  public final TextView menuItemEureffin;

  @NonNull
  public final TextView menuItemHclass;

  @NonNull
  public final TextView menuItemVrad;

  private PopupMenuLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView menuItemEtop,
      @NonNull TextView menuItemEureffin, @NonNull TextView menuItemHclass,
      @NonNull TextView menuItemVrad) {
    this.rootView = rootView;
    this.menuItemEtop = menuItemEtop;
    this.menuItemEureffin = menuItemEureffin;
    this.menuItemHclass = menuItemHclass;
    this.menuItemVrad = menuItemVrad;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupMenuLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupMenuLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not given to the inflater; parent is passed only so the root gets matching
    // layout parameters, and attaching happens through addView afterwards.
    View root = inflater.inflate(R.layout.popup_menu_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupMenuLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump straight to the error path below, while the
    // success path returns from inside the block.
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

      // rootView must be a LinearLayout; binding a tree with any other root type throws
      // ClassCastException at this cast.
      return new PopupMenuLayoutBinding((LinearLayout) rootView, menuItemEtop, menuItemEureffin,
          menuItemHclass, menuItemVrad);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
