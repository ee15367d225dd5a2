/*
 * Stand-in for the push SDK's MiPushClient. No network: each command is answered in process by
 * the command-result broadcast that PushMessageReceiver reads. Registration succeeds when appId
 * and appKey are given; the registration id is derived from package, appId and appKey.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    private static String sRegId;

    public static void registerPush(Context context, String appId, String appKey) {
        Logger.log("registerPush: " + context.getPackageName());
        boolean ok = !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey);
        String key = context.getPackageName() + "/" + appId + "/" + appKey;
        sRegId = ok ? UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString() : null;
        answer(context, COMMAND_REGISTER, ok, sRegId);
    }

    public static void unregisterPush(Context context) {
        sRegId = null;
    }

    public static void subscribe(Context context, String topic, String category) {
        answer(context, "subscribe-topic", sRegId != null, topic);
    }

    public static void setAlias(Context context, String alias, String category) {
        answer(context, "set-alias", sRegId != null, alias);
    }

    private static void answer(Context context, String command, boolean ok, String argument) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName());
        intent.putExtra("command", command).putExtra("result_code", ok ? 0L : 1L);
        if (argument != null) {
            intent.putExtra("command_arguments", argument);
        }
        context.sendBroadcast(intent);
    }
}
