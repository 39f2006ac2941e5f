/*
 * Eagerly built singleton; the private constructor forces callers through getInstance.
 */
package com.sy277.sdk.core;

public class SY277SDK extends Base {
    private SY277SDK() {
    }

    private static final SY277SDK mInstance = new SY277SDK();

    public static SY277SDK getInstance() {
        return mInstance;
    }
}
