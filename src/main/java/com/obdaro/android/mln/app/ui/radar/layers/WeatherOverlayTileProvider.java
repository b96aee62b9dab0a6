package com.obdaro.android.mln.app.ui.radar.layers;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.ixrotor.android.mln.views.picasso.PaintTransformation;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;

import okhttp3.HttpUrl;

import timber.log.Timber;

/**
 * Supplies map tiles for a weather overlay. For each requested x, y and zoom it fetches the image
 * from the overlay's URL, makes it partly transparent, and re-encodes it as PNG bytes for the map.
 * Any failure produces TileProvider.NO_TILE instead of an exception.
 */
public class WeatherOverlayTileProvider implements TileProvider {

    private static final String WX_DOT_COM_HOST = "https://api.weather.com/v2/TileServer/tile";

    private final WeatherTileOverlay overlay;
    private final Picasso picasso;

    /**
     * Applied to every fetched tile at 0.6 alpha, so the map underneath stays visible through the
     * weather layer.
     */
    private PaintTransformation alphaTransform = PaintTransformation.withAlpha(.6f);

    public WeatherOverlayTileProvider(Context context, WeatherTileOverlay overlay) {
        this.overlay = overlay;
        this.picasso = Picasso.get();
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        final Joiner joiner = Joiner.on(":");

        // Adds the tile position as one query parameter made of x, y and zoom joined by colons;
        // for example x=3, y=5, zoom=4 gives xyz=3:5:4. It is added as already encoded, so the
        // colons are not escaped.
        final HttpUrl newUrl = overlay.getUrl().newBuilder()
                .addEncodedQueryParameter("xyz", joiner.join(x, y, zoom))
                .build();

        Tile tile = null;
        try {
            Timber.d("pre-load -> %s", newUrl.toString());

            // Picasso's get() loads the image synchronously and returns it with the alpha
            // transform already applied, which lets getTile return a finished tile.
            final Bitmap bitmap = picasso.load(newUrl.toString())
                    .transform(alphaTransform)
                    .get();
            final ByteArrayOutputStream pngOutContainer = new ByteArrayOutputStream();
            // PNG keeps the alpha channel added by the transform; the quality value of 100 has no
            // effect on this lossless format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngOutContainer);
            final byte[] pngBytes = pngOutContainer.toByteArray();

            tile = new Tile(bitmap.getWidth(), bitmap.getHeight(), pngBytes);
            Timber.d("post-load -> %s", newUrl.toString());
        } catch (Throwable e) {
            // Catches every Throwable, including network and decode failures, logs the tile
            // coordinates, and leaves tile null.
            Timber.e(e, "Tile request failed: %d %d %d", x, y, zoom);
        }

        // If loading failed and tile is still null, the map receives NO_TILE for this position.
        return MoreObjects.firstNonNull(tile, TileProvider.NO_TILE);
    }
}
