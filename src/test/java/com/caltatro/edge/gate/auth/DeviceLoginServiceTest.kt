/*
 * Drives DeviceLoginService through the real OkHttpEdgeApi against a MockWebServer, with one
 * DeviceSessionStore shared by the api and the service. Each login call queues exactly one
 * response, so a test that makes a further request queues another response first. The cases cover
 * a stored bearer token, 401 versus 403 on an existing token, a token naming another tenant, and
 * error results.
 */
package com.caltatro.edge.gate.auth

import com.caltatro.edge.apiclient.OkHttpEdgeApi
import com.caltatro.edge.mtls.BindingRejectionSource.DEVICE_LOGIN
import com.caltatro.edge.mtls.BindingTelemetry
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Device login through [OkHttpEdgeApi] against a mock backend, and each branch of its result. */
@RunWith(RobolectricTestRunner::class)
class DeviceLoginServiceTest {
    private val server = MockWebServer()
    private val store = DeviceSessionStore()
    /**
     * The token lambda reads the store on every request, so a token stored by login is the one
     * that later requests carry.
     */
    private val api = OkHttpEdgeApi.create(server.url("/").toString()) { store.currentToken() }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds a three-part token whose middle part is URL-safe Base64 of a JSON object holding only
     * tenant_id, so each test can choose the tenant the token names.
     */
    private fun token(tenant: String) =
        "h." + Base64.getUrlEncoder().encodeToString("""{"tenant_id":"$tenant"}""".toByteArray()) + ".s"

    /**
     * The service is built with "t-a" as the bound tenant, so a token naming any other tenant is
     * treated as the wrong tenant.
     */
    private fun login(code: Int, body: String, telemetry: BindingTelemetry = BindingTelemetry.NONE) = runBlocking {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        DeviceLoginService(api, store, { "t-a" }, telemetry).login(DeviceCredentials("a", "g@a", "pw", "d"))
    }

    @Test
    fun loginStoresTokenThatTheNextRequestCarriesAsBearer() {
        assertEquals(DeviceLoginResult.Success, login(200, """{"token":"${token("t-a")}"}"""))
        server.enqueue(MockResponse().setBody("{}"))
        api.pull()
        val sent = server.takeRequest()
        assertEquals("/v1/device-sessions", sent.path)
        assertEquals("""{"tenant_slug":"a","email":"g@a","password":"pw","gate_device_id":"d"}""", sent.body.readUtf8())
        // The first recorded request is the login and the second is the pull, which must carry the
        // token the login stored.
        assertEquals("Bearer ${token("t-a")}", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun only401ClearsTheTokenAnd403IsDeviceForbidden() {
        store.setToken("old")
        assertEquals(DeviceLoginResult.DeviceForbidden, login(403, "no"))
        assertEquals("old", store.currentToken())
        assertEquals(DeviceLoginResult.InvalidCredentials, login(401, "no"))
        assertNull(store.currentToken())
    }

    @Test
    fun otherTenantIsRefusedReportedAndNotStored() {
        val seen = mutableListOf<Any?>()
        // This lambda telemetry records its three arguments, so the test can check source, bound
        // tenant and presented tenant in that order.
        val result = login(200, """{"token":"${token("t-b")}"}""") { s, b, p -> seen.addAll(listOf(s, b, p)) }
        assertEquals(DeviceLoginResult.WrongTenant, result)
        assertEquals(listOf(DEVICE_LOGIN, "t-a", "t-b"), seen)
        assertNull(store.currentToken())
    }

    @Test
    fun missingTokenAndServerDownAreErrors() {
        // A 200 with no token field and a refused connection both give Error with code -1.
        assertEquals(-1, (login(200, "{}") as DeviceLoginResult.Error).code)
        server.shutdown()
        assertEquals(-1, (login(200, "{}") as DeviceLoginResult.Error).code)
    }
}
