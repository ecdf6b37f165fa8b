// Stand-in for the Google Maps polygon type (com.google.android.gms:play-services-maps): the app
// only holds references to it, no map is drawn here.
package com.google.android.gms.maps.model;

public final class Polygon {
}
