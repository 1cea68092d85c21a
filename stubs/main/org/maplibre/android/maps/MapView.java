// Stand-in for the MapLibre Android SDK, whose renderer is native code that cannot run here:
// it keeps the map's real state (style, sources, layers, images, camera) and draws nothing.
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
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

    /**
     * These do nothing, unlike the real view, which starts, pauses and frees its renderer in them.
     */
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onLowMemory() {}
    public void onSaveInstanceState(Bundle outState) {}

    public void onDestroy() {
        destroyed = true;
    }

    /** Hands the map over on the next turn of the main looper, as the real view does once its renderer is ready. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) map = new MapLibreMap(this);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    private float downX;
    private float downY;
    private long downTime;

    /** A touch that ends where it began is a tap, or a long press when held past the long-press timeout. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Drags and pinches never move the camera here, and a long press is reported only when the
        // finger lifts, unlike the real view, which pans, zooms and reports a long press while the
        // finger is still down.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            downTime = event.getEventTime();
        } else if (event.getAction() == MotionEvent.ACTION_UP && map != null
            && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            map.dispatchClick(new PointF(event.getX(), event.getY()), event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout());
        }
        return true;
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
