/*
 * Holds one process-wide message list, a LoggingMessageList until setMessageList swaps in another.
 */
package com.ibm.rcl.ibmratl;

import com.hcl.xtools.modelcompiler.common.messages.LoggingMessageList;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;

public class RCLLogger {
    public static MessageList messages = new LoggingMessageList();

    /**
     * Holders of the old reference keep it; FLEXLicenseControl re-reads this field in getInstance.
     */
    public static void setMessageList(MessageList messages) {
        RCLLogger.messages = messages;
    }
}
