/*
 * Stand-in for the push SDK's PushMessageReceiver: turns the broadcast Intent into a message and
 * calls the matching callback, in process. Actions and the extras it reads:
 *   com.xiaomi.mipush.MESSAGE_ARRIVED  a notification arrived -> onNotificationMessageArrived
 *   com.xiaomi.mipush.RECEIVE_MESSAGE  with "command" -> onCommandResult, and for "register" also
 *       onReceiveRegisterResult; else pass_through=1 -> onReceivePassThroughMessage, otherwise a
 *       clicked notification -> onNotificationMessageClicked
 *   com.xiaomi.mipush.ERROR            "permissions" -> onRequirePermissions
 *   message: message_id, title, description, content, extra.KEY (the extra map)
 *   command: command, result_code (default 0), command_arguments; lists are split at ';'
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    static final String ACTION_ERROR = "com.xiaomi.mipush.ERROR";
    private static final String EXTRA_PREFIX = "extra.";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String action = intent.getAction();
        if (ACTION_MESSAGE_ARRIVED.equals(action)) {
            onNotificationMessageArrived(context, message(extras));
        } else if (ACTION_ERROR.equals(action)) {
            onRequirePermissions(context, list(extras, "permissions").toArray(new String[0]));
        } else if (ACTION_RECEIVE_MESSAGE.equals(action)) {
            String command = string(extras, "command");
            if (command != null) {
                String code = string(extras, "result_code");
                MiPushCommandMessage result = new MiPushCommandMessage(command,
                        code == null ? 0L : Long.parseLong(code), list(extras, "command_arguments"));
                onCommandResult(context, result);
                if (MiPushClient.COMMAND_REGISTER.equals(command)) {
                    onReceiveRegisterResult(context, result);
                }
            } else if ("1".equals(string(extras, "pass_through"))) {
                onReceivePassThroughMessage(context, message(extras));
            } else {
                onNotificationMessageClicked(context, message(extras));
            }
        }
    }

    private static String string(Bundle extras, String key) {
        Object value = extras.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static List<String> list(Bundle extras, String key) {
        String value = string(extras, key);
        return value == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(";")));
    }

    private static MiPushMessage message(Bundle extras) {
        Map<String, String> extra = new HashMap<>();
        for (String key : extras.keySet()) {
            if (key.startsWith(EXTRA_PREFIX)) {
                extra.put(key.substring(EXTRA_PREFIX.length()), string(extras, key));
            }
        }
        return new MiPushMessage(string(extras, "message_id"), extra, string(extras, "title"),
                string(extras, "description"), string(extras, "content"));
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onRequirePermissions(Context context, String[] permissions) {
    }
}
