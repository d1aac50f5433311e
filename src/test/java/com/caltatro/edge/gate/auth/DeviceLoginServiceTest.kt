package com.caltatro.edge.gate.auth

import com.caltatro.edge.apiclient.OkHttpEdgeApi
import com.caltatro.edge.mtls.BindingRejectionSource
import com.caltatro.edge.mtls.BindingTelemetry

import java.util.Base64

import kotlinx.coroutines.runBlocking

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Device login through [OkHttpEdgeApi] against a mock backend, and each branch of its result. */
@RunWith(RobolectricTestRunner::class)
class DeviceLoginServiceTest {
    private val server = MockWebServer()
    private val store = DeviceSessionStore()
    private val api = OkHttpEdgeApi.create(server.url("/").toString()) { store.currentToken() }
    private val credentials = DeviceCredentials("aurora", "gate1@aurora.test", "pw", "dev-1")

    @After
    fun tearDown() = server.shutdown()

    private fun tokenFor(tenantId: String): String {
        val claims = """{"tenant_id":"$tenantId","device_id":"dev-1"}""".toByteArray()
        return "h.${Base64.getUrlEncoder().withoutPadding().encodeToString(claims)}.s"
    }

    private fun answer(code: Int, body: String) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun service(bound: String?, telemetry: BindingTelemetry = BindingTelemetry.NONE) =
        DeviceLoginService(api, store, { bound }, telemetry)

    @Test
    fun loginStoresTokenThatLaterRequestsCarryAsBearer() = runBlocking {
        val token = tokenFor("tnt-aurora")
        answer(200, """{"token":"$token"}""")
        answer(200, "{}")

        assertEquals(DeviceLoginResult.Success, service("tnt-aurora").login(credentials))
        api.pull()

        val login = server.takeRequest()
        assertEquals("/v1/device-sessions", login.path)
        assertNull(login.getHeader("Authorization"))
        val body = JSONObject(login.body.readUtf8())
        assertEquals("aurora", body.getString("tenant_slug"))
        assertEquals("gate1@aurora.test", body.getString("email"))
        assertEquals("pw", body.getString("password"))
        assertEquals("dev-1", body.getString("gate_device_id"))
        assertEquals(token, store.currentToken())
        assertEquals("Bearer $token", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun only401ClearsTheSession403IsDeviceForbiddenOthersAreErrors() = runBlocking {
        store.setToken("old")
        answer(403, "not a gate account")
        answer(500, "boom")
        answer(401, "bad password")

        assertEquals(DeviceLoginResult.DeviceForbidden, service(null).login(credentials))
        assertEquals(DeviceLoginResult.Error(500, "boom"), service(null).login(credentials))
        assertEquals("old", store.currentToken())
        assertEquals(DeviceLoginResult.InvalidCredentials, service(null).login(credentials))
        assertNull(store.currentToken())
    }

    @Test
    fun otherTenantIsRefusedAndReportedButAnUnboundDeviceAcceptsIt() = runBlocking {
        val reported = mutableListOf<Triple<BindingRejectionSource, String, String?>>()
        answer(200, """{"token":"${tokenFor("tnt-borealis")}"}""")
        answer(200, """{"token":"${tokenFor("tnt-borealis")}"}""")

        val refused = service("tnt-aurora") { s, b, p -> reported += Triple(s, b, p) }.login(credentials)
        assertEquals(DeviceLoginResult.WrongTenant, refused)
        assertEquals(listOf(Triple(BindingRejectionSource.DEVICE_LOGIN, "tnt-aurora", "tnt-borealis")), reported)
        assertNull(store.currentToken())

        assertEquals(DeviceLoginResult.Success, service("").login(credentials))
        assertEquals(tokenFor("tnt-borealis"), store.currentToken())
    }

    @Test
    fun missingTokenAndUnreachableServerAreErrorsNotThrows() = runBlocking {
        answer(200, """{"session":"x"}""")
        val noToken = service(null).login(credentials)
        assertEquals(-1, (noToken as DeviceLoginResult.Error).code)

        server.shutdown()
        val down = service(null).login(credentials)
        assertTrue(down is DeviceLoginResult.Error && down.code == -1)
        assertNull(store.currentToken())
    }
}
