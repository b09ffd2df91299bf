/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.xiaomi.metok.location2;

class LocationStub
{
}
