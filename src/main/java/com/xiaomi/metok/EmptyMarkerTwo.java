/*
 * Declares a package-private class with no fields or methods.
 */
package com.xiaomi.metok;

class EmptyMarkerTwo {
}
