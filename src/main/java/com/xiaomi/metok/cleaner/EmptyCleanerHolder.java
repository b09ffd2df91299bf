package com.xiaomi.metok.cleaner;

/*package*/ class EmptyCleanerHolder {
}
