// Stand-in for the MapLibre Android SDK, whose renderer is native code that cannot run here:
// it keeps the map's real state (style, sources, layers, images, camera) and draws nothing.
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final List<OnDidFailLoadingMapListener> failListeners = new ArrayList<>();
    private MapLibreMap map;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new MapLibreMap(this);
    }

    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onLowMemory() {}
    public void onSaveInstanceState(Bundle outState) {}

    public void onDestroy() {
        destroyed = true;
    }

    public boolean isDestroyed() { return destroyed; }

    /** Hands the map over on the next turn of the main looper, as the real view does once its renderer is ready. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) map = new MapLibreMap(this);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) { failListeners.add(listener); }

    public void removeOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) { failListeners.remove(listener); }

    void failLoading(String message) {
        for (OnDidFailLoadingMapListener listener : new ArrayList<>(failListeners)) listener.onDidFailLoadingMap(message);
    }

    public interface OnDidFailLoadingMapListener {
        void onDidFailLoadingMap(String errorMessage);
    }
}
