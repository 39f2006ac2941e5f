/*
 * Callback interface whose one method reports a name and an integer type.
 */
package com.sy277.sdk.emulator;

public interface EmulatorCheckCallback {
    void findEmulator(String name, int type);
}
