// Stand-in for the MapLibre Android SDK, whose renderer is native code that cannot run here:
// it keeps the map's real state (style, sources, layers, images, camera) and draws nothing.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        // Fields left unset (-1 or null) keep the map's current values.
        return map -> {
            CameraPosition now = map.getCameraPosition();
            return new CameraPosition(
                position.target != null ? position.target : now.target,
                position.zoom >= 0 ? position.zoom : now.zoom,
                position.tilt >= 0 ? position.tilt : now.tilt,
                position.bearing >= 0 ? position.bearing : now.bearing);
        };
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return newCameraPosition(new CameraPosition.Builder().target(latLng).build());
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(zoom).build());
    }
}
