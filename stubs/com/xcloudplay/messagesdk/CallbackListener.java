// Stand-in for the ZhiPian cloud host's message SDK (com.xcloudplay.messagesdk): the init result callback.
package com.xcloudplay.messagesdk;

public interface CallbackListener {
    void onSuccess(String s);

    void onError(String s);
}
