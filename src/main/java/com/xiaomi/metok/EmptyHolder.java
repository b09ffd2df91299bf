/*
 * An empty package-private class with no fields or methods.
 */
package com.xiaomi.metok;

class EmptyHolder {
}
