package com.yubico.authenticator

import android.app.Activity
import android.os.Bundle
import unnamed.CameraZoomState

/**
 * The start: creating the activity makes the alias-toggle role (kind 0) and publishes it as
 * CameraZoomState.instance.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CameraZoomState.instance = CameraZoomState(this)
    }
}
