/*
 * Callback interface that reports a boolean result together with a sorted String-to-String
 * TreeMap.
 */
package com.sy277.sdk.emulator;

import java.util.TreeMap;

public interface EmulatorMapCallback {
    void onResult(boolean isEmulator, TreeMap<String, String> mTreeMap);
}
