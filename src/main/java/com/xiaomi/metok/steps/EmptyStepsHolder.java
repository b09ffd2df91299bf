package com.xiaomi.metok.steps;

/*package*/ class EmptyStepsHolder {
}
