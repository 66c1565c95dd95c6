/*
 * Stand-in for the outside library's Result type, written from how CameraZoomState.awaitResult
 * calls it: a success holding a value or a failure holding an error.
 */
package com.yubico.yubikit.core.util

class Result private constructor(val value: Any?, val error: Throwable?) {

    companion object {
        @JvmStatic
        fun success(value: Any?): Result = Result(value, null)

        @JvmStatic
        fun failure(error: Throwable): Result = Result(null, error)
    }
}
