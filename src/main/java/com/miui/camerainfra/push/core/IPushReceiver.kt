package com.miui.camerainfra.push.core

interface IPushReceiver
