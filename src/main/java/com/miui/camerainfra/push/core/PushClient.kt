package com.miui.camerainfra.push.core

object PushClient {

    val handler: PushHandler = PushHandler()
}
