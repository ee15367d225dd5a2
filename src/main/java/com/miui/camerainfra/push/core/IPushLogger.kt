package com.miui.camerainfra.push.core

interface IPushLogger {

    fun log(tag: String, content: String)

    fun log(tag: String, content: String, throwable: Throwable)
}
