/* Stand-in for Google Maps (com.google.android.gms.maps): the served artifact needs the Play-services app, which is not here, so getMapAsync would never answer. The called members only: a map view that answers at once, its camera, markers and tile overlays that ask their TileProvider for tiles; nothing is drawn from map data. */
package com.google.android.gms.maps.model;

/**
 * An overlay of tiles; clearTileCache asks the provider again for the tile at the map's center.
 */
public final class TileOverlay {
    private final TileProvider provider;
    private final java.util.List<TileOverlay> owner;
    private final int[] centerTile;
    private boolean visible;
    private float zIndex;
    private float transparency;

    public TileOverlay(TileOverlayOptions options, java.util.List<TileOverlay> owner, int[] centerTile) {
        this.provider = options.getTileProvider();
        this.visible = options.isVisible();
        this.zIndex = options.getZIndex();
        this.transparency = options.getTransparency();
        this.owner = owner;
        this.centerTile = centerTile;
        requestTile();
    }

    /** asks the provider for the tile off the main thread, as the map does */
    private void requestTile() {
        if (provider != null && visible) {
            new Thread(() -> provider.getTile(centerTile[0], centerTile[1], centerTile[2]), "tile").start();
        }
    }

    /**
     * Only the center tile is requested again; Google Maps refetches every visible tile.
     */
    public void clearTileCache() {
        requestTile();
    }

    public void remove() {
        owner.remove(this);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }
}
