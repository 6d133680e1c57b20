// Stand-in for Play services' Place: a picked place's address and coordinates; not the real
// library.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    CharSequence getAddress();

    LatLng getLatLng();
}
