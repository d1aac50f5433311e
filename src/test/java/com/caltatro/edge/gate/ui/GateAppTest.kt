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

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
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

/** The screens as MainActivity shows them: login, scan figures from a camera frame, permission. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GateAppTest.RecordingShadowCamera::class])
class GateAppTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = MockWebServer()
    private val payload = """{"event_id":"e1","tenant_id":"t1","ticket_id":"tk-1"}"""
    private val signature = Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec("test-key".toByteArray(), "HmacSHA256")) }
        .doFinal(payload.toByteArray())

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun loginThenCameraFrameOfSyncedTicketCountsAdmit() {
        val app = ApplicationProvider.getApplicationContext<GateApplication>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        server.dispatcher = backend()
        server.start()
        val container = GateContainer.create(app, GateConfig(baseUrl = server.url("/").toString()))
        GateApplication::class.java.getDeclaredField("container")
            .apply { isAccessible = true }
            .set(app, container)
        ActivityScenario.launch(MainActivity::class.java)

        compose.onNodeWithText("Tenant").performTextInput("acme")
        compose.onNodeWithText("E-mail").performTextInput("gate1@acme.test")
        compose.onNodeWithText("Password").performTextInput("secret")
        compose.onNodeWithText("Sign in").performClick()
        compose.waitUntilExactlyOneExists(hasText("Scans: 0"), TIMEOUT_MS)

        assertTrue(runBlocking(Dispatchers.IO) { container.coordinator.drain() })
        RecordingShadowCamera.last!!.invokePreviewCallback(frameOf(qrText()))
        compose.waitUntilExactlyOneExists(hasText("Admitted: 1"), TIMEOUT_MS)
        compose.onNodeWithText("Last: PASS").assertExists()
        compose.onNodeWithText("Pass: 100%").assertExists()
    }

    @Test
    fun withoutCameraPermissionPromptsAndRefusalShowsDialog() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Camera permission required for scanning.").assertExists()
            compose.onNodeWithText("Grant Permission").performClick()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                activity.onRequestPermissionsResult(
                    request.requestCode,
                    request.requestedPermissions,
                    intArrayOf(PackageManager.PERMISSION_DENIED),
                )
            }
            compose.onNodeWithText("Camera required").assertExists()
        }
    }

    /** Answers login with a tenant-t1 token, push with every op taken, pull with one ticket. */
    private fun backend() = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
            "/v1/device-sessions" -> json(JSONObject().put("token", "h.${b64("""{"tenant_id":"t1"}""")}.s"))
            "/v1/sync/push" -> {
                val ops = JSONObject(request.body.readUtf8()).getJSONArray("ops")
                json(JSONObject().put("accepted", JSONArray((0 until ops.length()).map { ops.getJSONObject(it).getString("op_id") })))
            }
            "/v1/sync/pull" -> json(
                JSONObject()
                    .put("device", JSONObject().put("device_id", "dev-1").put("tenant_id", "t1").put("event_id", "e1").put("gate_id", "g1"))
                    .put("validity", JSONArray().put(
                        JSONObject().put("ticket_id", "tk-1").put("status", "valid").put("zone_ids", JSONArray())
                            .put("hmac_signature_b64", java.util.Base64.getEncoder().encodeToString(signature))
                            .put("signature_payload_hash_b64", PayloadDigest.hashB64(payload))
                            .put("re_entry_policy", "none"),
                    ))
                    .put("revocations", JSONArray()),
            )
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: JSONObject) = MockResponse().setBody(body.toString())

    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private fun qrText() = b64(payload) + "." +
        Base64.encodeToString(signature, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** An NV21 preview frame (640x480) whose luminance plane holds [text] as a QR code. */
    private fun frameOf(text: String): ByteArray {
        val width = 640
        val height = 480
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 255.toByte() else 128.toByte() }
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix[x, y]) frame[(y + 40) * width + x + 120] = 0
        }
        return frame
    }

    /** Robolectric's camera shadow, remembering the camera that last got a preview callback. */
    @Implements(Camera::class)
    class RecordingShadowCamera : ShadowCamera() {
        @Implementation
        public override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
            super.setPreviewCallback(cb)
            if (cb != null) last = this
        }

        companion object {
            var last: RecordingShadowCamera? = null
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000L
    }
}
