// Stand-in for the 7723 platform SDK (com.game.sdk): getInstance inits the SDK and answers initSuccess.
package com.game.sdk;

import android.content.Context;

import com.game.sdk.domain.OnInitListener;

public class TTWSDKManager {
    private static TTWSDKManager instance;

    private TTWSDKManager() {
    }

    public static TTWSDKManager getInstance(Context context, OnInitListener listener) {
        if (instance == null) {
            instance = new TTWSDKManager();
        }
        listener.initSuccess();
        return instance;
    }
}
