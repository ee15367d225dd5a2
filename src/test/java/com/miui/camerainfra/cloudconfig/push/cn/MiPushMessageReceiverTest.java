/*
 * Sends real broadcasts to the app's push message receiver under Robolectric and checks which
 * callbacks ran by the lines it logs under its tag. send clears the log, builds an intent for this
 * package from alternating key-value extras, broadcasts it, and returns the receiver's messages
 * once the main looper has run.
 */
package com.miui.camerainfra.cloudconfig.push.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MiPushMessageReceiverTest {
    private static final String RECEIVE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    private final Application mApp = RuntimeEnvironment.getApplication();

    private static List<String> logs(String tag) {
        // Broadcasts are delivered through the main looper, so it is idled before the log is read;
        // without this the list comes back empty.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private List<String> send(String action, String... extras) {
        ShadowLog.clear();
        Intent intent = new Intent(action).setPackage(mApp.getPackageName());
        // Extras are read in pairs, so an odd count throws on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        mApp.sendBroadcast(intent);
        return logs("MiPushMessageReceiver");
    }

    @Test
    public void broadcastsReachTheCallbacks() {
        assertEquals(Arrays.asList("onReceivePassThroughMessage"),
                send(RECEIVE, "pass_through", "1", "message_id", "m1", "content", "hello"));
        assertEquals(Arrays.asList("onNotificationMessageArrived, message:messageId=m2, title=Hi, description=null, content=null, extra={k=v}"),
                send("com.xiaomi.mipush.MESSAGE_ARRIVED", "message_id", "m2", "title", "Hi", "extra.k", "v"));
        // With result code 0, both the command result and the register result callbacks log the id
        // r1 taken from command_arguments, giving these four lines in this order.
        assertEquals(Arrays.asList("onCommandResult: register", "onCommandResult, mRegId:r1",
                "onReceiveRegisterResult: register", "onReceiveRegisterResult, mRegId: r1"),
                send(RECEIVE, "command", "register", "result_code", "0", "command_arguments", "r1"));
    }

    @Test
    public void failedCommandResultIsDropped() {
        // A nonzero code still reaches both callbacks, but neither of them logs an id.
        assertEquals(Arrays.asList("onCommandResult: register", "onReceiveRegisterResult: register"),
                send(RECEIVE, "command", "register", "result_code", "1", "command_arguments", "r1"));
    }

    @Test
    public void registerAnswersThroughRegisterResult() {
        // Android names the main process after the package; Robolectric leaves it null.
        mApp.getApplicationInfo().processName = mApp.getPackageName();
        new MiPushInitializer().register(mApp);
        List<String> logs = logs("MiPushMessageReceiver");
        assertEquals(Arrays.asList("registerPush: com.miui.extraphoto"), logs("MiPushInitializer"));
        // Index 3 is the register result's id line, the same place r1 held in the first test; the
        // id must be 36 characters of lowercase hex digits and dashes.
        assertTrue(logs.toString(), logs.get(3).matches("onReceiveRegisterResult, mRegId: [0-9a-f-]{36}"));
    }
}
