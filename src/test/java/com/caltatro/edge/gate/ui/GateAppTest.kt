/*
 * Drives the whole gate app under Robolectric against a MockWebServer that stands in for the
 * backend. A container built on the server's URL is swapped into the application by reflection
 * before MainActivity launches, and the Compose rule types into, clicks and waits on the resulting
 * screens. The camera shadow remembers which camera got a preview callback, so the test can feed
 * it synthetic NV21 frames carrying a signed QR payload. The payload and its HMAC are shared
 * between the frame and the validity row the pull returns, and every push body is collected in
 * pushed for counting. The second test grants nothing and checks the permission prompt and the
 * dialog shown after a refusal.
 */
package com.caltatro.edge.gate.ui

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.util.Base64
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

import com.caltatro.edge.crypto.PayloadDigest
import com.caltatro.edge.gate.GateApplication
import com.caltatro.edge.gate.MainActivity
import com.caltatro.edge.gate.di.GateConfig
import com.caltatro.edge.gate.di.GateContainer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera

/**
 * MainActivity's screens against a MockWebServer backend: login, sync, camera frames moving the
 * figures, the scan events pushed back; and the camera permission prompt and its refusal.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GateAppTest.RecordingShadowCamera::class])
class GateAppTest {

    /**
     * An empty compose rule has no activity of its own; it attaches to whatever ActivityScenario
     * launches, so each test launches one before querying nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The same payload appears in the QR frame and, as a hash, in the pulled validity row, so the
     * app can match a scan to the cached ticket.
     */
    private val payload = """{"event_id":"e1","tenant_id":"t1","ticket_id":"tk-1"}"""
    /**
     * HMAC-SHA256 over the raw payload bytes; the bytes go into the QR text and, in standard
     * Base64, into the pulled validity row.
     */
    private val signature = Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec("test-key".toByteArray(), "HmacSHA256")) }
        .doFinal(payload.toByteArray())
    /**
     * Accumulates the raw body of every push request; the first test counts SCAN_EVENT occurrences
     * in it after the final drain.
     */
    private var pushed = ""

    @Test
    fun loginSyncAndCameraScansMoveTheFigures() = MockWebServer().use { server ->
        val app = ApplicationProvider.getApplicationContext<GateApplication>()
        // Granting CAMERA before launch skips the permission prompt, which the second test covers
        // instead.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        server.dispatcher = backend()
        val container = GateContainer.create(app, GateConfig(baseUrl = server.url("/").toString()))
        // Overwrites the application's container field so MainActivity, launched on the next line,
        // uses the mock-backed container; it must happen before the launch.
        GateApplication::class.java.getDeclaredField("container").apply { isAccessible = true }.set(app, container)
        ActivityScenario.launch(MainActivity::class.java)

        compose.onNodeWithText("Tenant").performTextInput("acme")
        compose.onNodeWithText("E-mail").performTextInput("gate1@acme.test")
        compose.onNodeWithText("Password").performTextInput("secret")
        compose.onNodeWithText("Sign in").performClick()
        // The scan counter at zero is the sign that the session exists and the main screen is up.
        compose.waitUntilExactlyOneExists(hasText("Scans: 0"), TIMEOUT_MS)
        // An explicit drain stores the pulled device and validity data before any frame is
        // scanned; true means the drain succeeded.
        assertTrue(runBlocking(Dispatchers.IO) { container.coordinator.drain() })

        // QR text is unpadded base64url of the payload, a dot, then unpadded base64url of the
        // signature.
        val frame = frameOf("${b64(payload.toByteArray())}.${b64(signature)}")
        // Calls the preview callback MainActivity registered, as if the camera had delivered this
        // frame.
        RecordingShadowCamera.last!!.invokePreviewCallback(frame)
        compose.waitUntilExactlyOneExists(hasText("Last: PASS"), TIMEOUT_MS)
        // The same ticket again; the pulled row has re_entry_policy "none", so this scan is
        // expected to fail, leaving one pass in two, hence 50%.
        RecordingShadowCamera.last!!.invokePreviewCallback(frame)
        compose.waitUntilExactlyOneExists(hasText("Failed RE_ENTRY_DENIED: 1"), TIMEOUT_MS)
        compose.onNodeWithText("Pass: 50%").assertExists()

        // This drain pushes the queued scan events; the two scans must appear as two SCAN_EVENT
        // ops in total.
        assertTrue(runBlocking(Dispatchers.IO) { container.coordinator.drain() })
        assertEquals(2, Regex("SCAN_EVENT").findAll(pushed).count())
        // Zero pending rows means the backend's echo of op_ids cleared every queued op.
        assertEquals(0, runBlocking(Dispatchers.IO) { container.database.syncQueueDao().pending(10).size })
    }

    @Test
    fun withoutCameraPermissionPromptsAndRefusalShowsDialog() {
        // No grant in this test, so the activity starts on the permission prompt.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            compose.onNodeWithText("Camera permission required for scanning.").assertExists()
            compose.onNodeWithText("Grant Permission").performClick()
            // Robolectric records the activity's permission request; its code and permissions are
            // passed back with a denial.
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED),
            )
        }
        // Checked after onActivity returns, so the recomposition triggered by the denial has run.
        compose.onNodeWithText("Camera required").assertExists()
    }

    /** Login gives a tenant-t1 token, push takes every op, pull gives device e1/t1 and one ticket. */
    private fun backend() = object : Dispatcher() {
        // Routes on the path only. The login token's middle segment is base64url JSON with
        // tenant_id t1 between placeholder segments; push answers every op_id it finds as
        // accepted; any other path, pull included, gets the device and single ticket.
        override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().setBody(
            when (request.path) {
                "/v1/device-sessions" -> """{"token":"h.${b64("""{"tenant_id":"t1"}""".toByteArray())}.s"}"""
                "/v1/sync/push" -> request.body.readUtf8().also { pushed += it }.let { body ->
                    Regex("\"op_id\":(\"[^\"]+\")").findAll(body)
                        .joinToString(",", """{"accepted":[""", "]}") { it.groupValues[1] }
                }
                else -> """{"device":{"device_id":"dev-1","tenant_id":"t1","event_id":"e1","gate_id":"g1"},
                    "validity":[{"ticket_id":"tk-1","status":"valid","zone_ids":[],"re_entry_policy":"none",
                    "hmac_signature_b64":"${java.util.Base64.getEncoder().encodeToString(signature)}",
                    "signature_payload_hash_b64":"${PayloadDigest.hashB64(payload)}"}],"revocations":[]}"""
            },
        )
    }

    /**
     * URL-safe, unpadded and unwrapped, matching both the token segment and the QR text.
     */
    private fun b64(bytes: ByteArray) =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** An NV21 640x480 preview frame whose luminance plane holds [text] as a QR code. */
    private fun frameOf(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        // NV21 is a full-size Y plane (640*480 bytes) followed by half as many interleaved chroma
        // bytes: 460800 in total. Y starts at 0xFF (white) and chroma at 0x80 (neutral).
        val frame = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) -1 else -128 }
        // Dark modules become 0 in the Y plane, offset by 120 and 40 to centre the 400 square:
        // (640-400)/2 = 120 and (480-400)/2 = 40.
        for (y in 0 until 400) for (x in 0 until 400) if (matrix[x, y]) frame[(y + 40) * 640 + x + 120] = 0
        return frame
    }

    /** Robolectric's camera shadow, remembering the camera that last got a preview callback. */
    @Implements(Camera::class)
    class RecordingShadowCamera : ShadowCamera() {
        /**
         * Replaces the real Camera.setPreviewCallback under Robolectric.
         */
        @Implementation
        public override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
            super.setPreviewCallback(cb)
            // Clearing the callback with null leaves last pointing at this camera.
            if (cb != null) last = this
        }

        companion object {
            /**
             * Static, so the test can reach the shadow created inside the activity; nothing resets
             * it between tests.
             */
            var last: RecordingShadowCamera? = null
        }
    }

    private companion object {
        /**
         * Applies to every waitUntil in the first test.
         */
        const val TIMEOUT_MS = 10_000L
    }
}
