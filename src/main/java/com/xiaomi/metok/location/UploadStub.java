package com.xiaomi.metok.location;

/**
 * Package-private class with no fields or methods.
 */
class UploadStub {
}
