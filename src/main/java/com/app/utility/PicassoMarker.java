/*
 * Adapts a map marker to a Picasso Target. When the image arrives, its bitmap becomes the marker
 * icon; on failure the marker keeps its current icon and the failure is logged. Picasso holds
 * targets weakly, so the caller must keep a reference to this object until loading ends.
 */
package com.app.utility;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Picasso target that sets the loaded image as a map marker's icon.
 */
public class PicassoMarker implements Target {

    private final Marker mMarker;

    public PicassoMarker(Marker marker) {
        mMarker = marker;
    }

    public Marker getmMarker() {
        return mMarker;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Picasso delivers this on the main thread, where Marker methods must be called.
        mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        Utility.printLog("PicassoMarker image failed to load");
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}
