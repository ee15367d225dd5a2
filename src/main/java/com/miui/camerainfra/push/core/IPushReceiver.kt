package com.miui.camerainfra.push.core

interface IPushReceiver {

    fun onReceiveMessage(message: PushMessage)

    fun onReceiveRegId(regId: String?)
}
