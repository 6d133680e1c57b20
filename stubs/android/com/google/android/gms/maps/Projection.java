// Stand-in for Google Maps' Projection: a plain linear mapping between LatLng and screen pixels,
// the camera target at the centre of a nominal 512x512 view and 256 * 2^zoom pixels per 360
// degrees (no Mercator); not the real library.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private static final int CENTRE = 256;

    private final LatLng target;
    private final double pixelsPerDegree;

    Projection(CameraPosition camera) {
        target = camera.target;
        pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360;
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(CENTRE + (latLng.longitude - target.longitude) * pixelsPerDegree),
                (int) Math.round(CENTRE - (latLng.latitude - target.latitude) * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude - (point.y - CENTRE) / pixelsPerDegree,
                target.longitude + (point.x - CENTRE) / pixelsPerDegree);
    }
}
