// Stand-in for the ZhiPian cloud host's message SDK (com.xcloudplay.messagesdk): the handler of messages from the host.
package com.xcloudplay.messagesdk;

import com.xcloudplay.messagesdk.entity.MessageInfo;

public interface MessageHandler {
    void onReceiveMessage(MessageInfo messageInfo);
}
