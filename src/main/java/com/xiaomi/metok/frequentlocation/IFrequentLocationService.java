package com.xiaomi.metok.frequentlocation;

import android.os.IInterface;

public interface IFrequentLocationService extends IInterface {
    public void requestAddress(String str, IFrequentLocationServiceCompleted iFrequentLocationServiceCompleted);
}
