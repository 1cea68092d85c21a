/*
 * Binds the attributions dialog layout, a ScrollView root with one required TextView, to typed
 * fields. inflate builds the tree from the layout resource and hands its root to bind. bind looks
 * up the single child by id and either builds the binding or throws NullPointerException naming
 * the missing id.
 */
package com.example.WeatherRadar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.WeatherRadar.R;

public final class DialogAttributionsBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView attributionText;

    private DialogAttributionsBinding(@NonNull final ScrollView rootView, @NonNull final TextView attributionText) {
        this.rootView = rootView;
        this.attributionText = attributionText;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogAttributionsBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAttributionsBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // Inflates unattached and attaches by hand below; a null parent with attachToParent true
        // throws NullPointerException.
        final View root = inflater.inflate(R.layout.dialog_attributions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogAttributionsBinding bind(@NonNull final View rootView) {
        final int id = R.id.attributionText;
        final TextView attributionText = ViewBindings.findChildViewById(rootView, id);
        if (attributionText == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // Cast to ScrollView fails with ClassCastException if the layout root has another type.
        return new DialogAttributionsBinding((ScrollView) rootView, attributionText);
    }
}
