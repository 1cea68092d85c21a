// Stand-in for the MapLibre Android SDK, whose renderer is native code that cannot run here:
// it keeps the map's real state (style, sources, layers, images, camera) and draws nothing.
package org.maplibre.android.style.sources;

public class RasterSource extends Source {
    private final TileSet tileSet;
    private final int tileSize;

    public RasterSource(String id, TileSet tileSet, int tileSize) {
        super(id);
        // Only kept: no tiles are fetched, unlike MapLibre.
        this.tileSet = tileSet;
        this.tileSize = tileSize;
    }
}
