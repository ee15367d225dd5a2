/*
 * Separates SDK-displayed notification messages from pass-through messages in PushMessage.
 */
package com.miui.camerainfra.push.core

enum class MessageType {
    NotificationMessage,  //通知消息
    PassThroughMessage //透传消息
}
