/* Stand-in for the push SDK's MiPushCommandMessage: the result of a command (register, set-alias...). */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

/**
 * Unlike the SDK's class, this stub has no getReason or getCategory.
 */
public class MiPushCommandMessage implements Serializable {
    private final String mCommand;
    private final long mResultCode;
    private final List<String> mCommandArguments;

    MiPushCommandMessage(String command, long resultCode, List<String> commandArguments) {
        mCommand = command;
        mResultCode = resultCode;
        mCommandArguments = commandArguments;
    }

    public String getCommand() {
        return mCommand;
    }

    public long getResultCode() {
        return mResultCode;
    }

    public List<String> getCommandArguments() {
        return mCommandArguments;
    }

    @Override
    public String toString() {
        return "command=" + mCommand + ", resultCode=" + mResultCode + ", commandArguments=" + mCommandArguments;
    }
}
