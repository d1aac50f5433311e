/*
 * Shows the back camera in a SurfaceView and passes every decoded QR text to a callback. Whether
 * it runs is recomputed on each recomposition from the lifecycle state and the camera permission.
 * When either is missing it draws an empty Box, and the DisposableEffect leaves composition, which
 * releases the camera. The effect owns the camera: it opens it, wires the frame and surface
 * callbacks, and undoes each in onDispose.
 */
package com.caltatro.edge.gate.ui

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

import com.caltatro.edge.gate.scan.QrFrameDecoder

import timber.log.Timber

/**
 * Live preview of the back camera. Each preview frame (NV21) is decoded with ZXing and every
 * code read goes to [onCode]. The camera is held only while the screen is resumed and the
 * camera permission is granted, and is released with the screen.
 */
@Suppress("DEPRECATION")
@Composable
fun CameraPreview(onCode: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // The permission is only checked, not requested or observed, so a grant is picked up at the
    // next recomposition, for example when the lifecycle returns to RESUMED.
    val active = lifecycleState.isAtLeast(Lifecycle.State.RESUMED) &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    if (!active) {
        Box(modifier)
        return
    }
    // Lets the long-lived preview callback call the latest onCode without reopening the camera
    // when the lambda changes.
    val currentOnCode by rememberUpdatedState(onCode)
    val surfaceView = remember { SurfaceView(context) }
    DisposableEffect(surfaceView) {
        val camera = runCatching { Camera.open() }
            .onFailure { Timber.w(it, "camera open failed") }
            .getOrNull()
        // If the camera cannot be opened, the preview stays blank, and nothing needs releasing on
        // dispose.
        if (camera == null) return@DisposableEffect onDispose { }
        val size = camera.parameters.previewSize
        // Decoding runs for every preview frame, so a code held in view reaches onCode again on
        // each frame that decodes.
        camera.setPreviewCallback { frame, _ ->
            QrFrameDecoder.decode(frame, size.width, size.height)?.let(currentOnCode)
        }
        val callback = object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                camera.setPreviewDisplay(holder)
                camera.startPreview()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

            override fun surfaceDestroyed(holder: SurfaceHolder) = camera.stopPreview()
        }
        surfaceView.holder.addCallback(callback)
        // The frame callback is cleared before stopPreview and release, so no frame is decoded
        // against a released camera.
        onDispose {
            surfaceView.holder.removeCallback(callback)
            camera.setPreviewCallback(null)
            camera.stopPreview()
            camera.release()
        }
    }
    AndroidView(factory = { surfaceView }, modifier = modifier)
}
