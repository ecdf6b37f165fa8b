// Stand-in for the Google Maps marker type (com.google.android.gms:play-services-maps): the app
// only holds references to it, no map is drawn here.
package com.google.android.gms.maps.model;

public final class Marker {
}
