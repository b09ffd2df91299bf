/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.xiaomi.metok.geofence;

class GeoFenceReserved {
}
