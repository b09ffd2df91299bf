package com.xiaomi.metok.frequentlocation;

/*package*/ class EmptyFrequentLocationHolder {
}
