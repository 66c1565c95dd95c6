/*
 * Stand-in for the camera library's quirk of the same name: a plain marker class that a device's
 * quirk list may hold.
 */
package androidx.camera.core.internal.compat.quirk

class ImageCaptureFailedForSpecificCombinationQuirk
