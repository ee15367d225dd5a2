/*
 * Turns MiPush SDK callbacks into the core module's PushMessage type and registration-id events.
 * Both arrived and clicked notifications become NotificationMessage, while pass-through messages
 * become PassThroughMessage. Each copies the SDK message's id, extras, title, description and
 * content. Command results are only logged. A registration id is forwarded only from
 * onReceiveRegisterResult, and only when the result code is 0.
 */
package com.miui.camerainfra.cloudconfig.push.cn

import android.content.Context
import android.util.Log

import com.miui.camerainfra.push.core.MessageType
import com.miui.camerainfra.push.core.PushClient
import com.miui.camerainfra.push.core.PushMessage
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

/**
 * Each callback calls the SDK's super method first, then logs through android.util.Log. Messages
 * and a new registration id go on to PushClient's receiver, when one is set.
 */
class MiPushMessageReceiver : PushMessageReceiver() {

    override fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {
        super.onNotificationMessageArrived(context, message)
        Log.i(TAG, "onNotificationMessageArrived, message:$message")
        // The PushMessage is built even when no receiver is set; the safe call then simply drops
        // it.
        PushMessage(
            MessageType.NotificationMessage,
            message.messageId,
            message.extra,
            message.title,
            message.description,
            message.content
        ).also {
            PushClient.handler.pushReceiver?.onReceiveMessage(it)
        }
    }

    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {
        super.onReceivePassThroughMessage(context, message)
        Log.i(TAG, "onReceivePassThroughMessage")
        PushMessage(
            MessageType.PassThroughMessage,
            message.messageId,
            message.extra,
            message.title,
            message.description,
            message.content
        ).also {
            PushClient.handler.pushReceiver?.onReceiveMessage(it)
        }
    }

    /**
     * Clicks reuse NotificationMessage, so the type alone does not tell a receiver whether the
     * notification arrived or was tapped.
     */
    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        super.onNotificationMessageClicked(context, message)
        Log.i(TAG, "onNotificationMessageClicked")
        PushMessage(
            MessageType.NotificationMessage,
            message.messageId,
            message.extra,
            message.title,
            message.description,
            message.content
        ).also {
            PushClient.handler.pushReceiver?.onReceiveMessage(it)
        }
    }

    override fun onRequirePermissions(context: Context, permissions: Array<String>?) {
        super.onRequirePermissions(context, permissions)
        Log.i(TAG, "onRequirePermissions: $permissions")
    }

    override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
        super.onCommandResult(context, message)
        val command = message.command
        val arguments = message.commandArguments
        // Each is null when the list is null or too short.
        val secondArg = if (!arguments.isNullOrEmpty() && arguments.size > 1) arguments[1] else null
        val firstArg = if (arguments.isNullOrEmpty() || arguments.isEmpty()) null else arguments[0]
        Log.i(TAG, "onCommandResult: $command")
        // The command string must match exactly for a branch to run. A non-zero resultCode or an
        // unlisted command leaves only the log line above.
        when (command) {
            "register" -> {
                if (message.resultCode == 0L) {
                    Log.i(TAG, "onCommandResult, mRegId:$firstArg")
                }
            }
            "set-alias" -> {
                if (message.resultCode == 0L) {
                    Log.i(TAG, "onCommandResult, mAlias:$firstArg")
                }
            }
            "unset-alias" -> {
                if (message.resultCode == 0L) {
                    Log.i(TAG, "onCommandResult, mAlias:$firstArg")
                }
            }
            "subscribe-topic" -> {
                if (message.resultCode == 0L) {
                    Log.i(TAG, "onCommandResult, mTopic:$firstArg")
                }
            }
            "unsubscibe-topic" -> {
                if (message.resultCode == 0L) {
                    Log.i(TAG, "onCommandResult, mTopic:$firstArg")
                }
            }
            "accept-time" -> {
                if (message.resultCode == 0L) {
                    // With arguments [a, b], this logs a as the start time and b as the end time.
                    // A one-element list logs null for the end.
                    Log.i(TAG, "onCommandResult, mStartTime:$firstArg, mEndTime:$secondArg")
                }
            }
            else -> {}
        }
    }

    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        super.onReceiveRegisterResult(context, message)
        val command = message.command
        val arguments = message.commandArguments
        // cmdArg1 is null for a null or empty list, and that null is still passed to
        // onReceiveRegId on success.
        val cmdArg1: String? = if (!arguments.isNullOrEmpty() && arguments.size > 0) arguments[0] else null
        val cmdArg2: String? =if (!arguments.isNullOrEmpty() && arguments.size > 1) arguments[1] else null
        Log.i(TAG, "onReceiveRegisterResult: $command")
        // Only a successful "register" result reaches the receiver. Failures and other commands
        // are just logged.
        if ("register" == command) {
            if (message.resultCode == 0L) {
                Log.i(TAG, "onReceiveRegisterResult, mRegId: $cmdArg1")
                PushClient.handler.pushReceiver?.onReceiveRegId(cmdArg1)
            }
        }
    }

    companion object {
        private const val TAG = "MiPushMessageReceiver"
    }
}
