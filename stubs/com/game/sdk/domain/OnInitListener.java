// Stand-in for the 7723 platform SDK (com.game.sdk): the init result callback.
package com.game.sdk.domain;

public interface OnInitListener {
    void initSuccess();

    void initError();
}
