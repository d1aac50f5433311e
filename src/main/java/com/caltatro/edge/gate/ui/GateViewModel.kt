package com.caltatro.edge.gate.ui

import com.caltatro.edge.gate.auth.DeviceLoginResult
import com.caltatro.edge.gate.decision.ScanDecision

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Pure, Android-free view-model logic — testable on the JVM.
 *
 * [processScan] receives nothing but the raw scanned string and returns
 * the decision; the view-model only counts outcomes.
 */
class GateViewModel(
    private val login: suspend (tenant: String, email: String, password: String) -> DeviceLoginResult,
    private val processScan: suspend (rawScan: String) -> ScanDecision,
    private val feedback: (ScanDecision) -> Unit,
    private val scope: CoroutineScope,
) {
    /**
     * Only changed through update, which retries its lambda on contention, so accumulate must stay
     * free of side effects to keep concurrent scan jobs from double-counting.
     */
    private val _state = MutableStateFlow(GateUiState())
    val state: StateFlow<GateUiState> = _state.asStateFlow()

    /**
     * Codes pushed by [onCameraScan]; collected once in [init] and handed
     * to [onScan].
     */
    private val _cameraScanResult = MutableStateFlow<String?>(null)

    /** The camera's current detected code; `null` = no pending read. */
    val cameraScanResult: StateFlow<String?> = _cameraScanResult.asStateFlow()

    init {
        // The collector only dispatches; all state writes stay in [onScan].
        scope.launch {
            _cameraScanResult
                .collect { code ->
                    if (!code.isNullOrBlank()) {
                        // onScan only launches a job and returns, so the reset below runs before
                        // the decision exists. The same code scanned again meanwhile is processed
                        // again.
                        onScan(code)
                        // StateFlow conflates by value, so without this reset a
                        // rescan of the same code would be dropped as a no-op.
                        _cameraScanResult.value = null
                    }
            }
        }
    }

    /**
     * Camera-mode analyzer entry. Blank reads are dropped before they can
     * churn the flow.
     */
    fun onCameraScan(payload: String) {
        if (payload.isBlank()) return
        _cameraScanResult.value = payload
    }

    fun submitLogin(tenantSlug: String, email: String, password: String): Job = scope.launch {
        // A previous error is cleared up front. Every branch below resets authBusy, so the busy
        // flag cannot stick.
        _state.update { it.copy(authBusy = true, authError = null) }
        // Tenant and email are trimmed, but the password is passed exactly as typed.
        when (val result = login(tenantSlug.trim(), email.trim(), password)) {
            DeviceLoginResult.Success ->
                _state.update { it.copy(authBusy = false, loggedIn = true) }
            DeviceLoginResult.InvalidCredentials ->
                _state.update { it.copy(authBusy = false, authError = "Invalid tenant, email, or password.") }
            DeviceLoginResult.DeviceForbidden ->
                _state.update {
                    it.copy(authBusy = false, authError = "This account is not a gate-device login.")
                }
            DeviceLoginResult.WrongTenant ->
                _state.update {
                    it.copy(authBusy = false, authError = "This device is bound to a different tenant.")
                }
            is DeviceLoginResult.Error ->
                _state.update {
                    it.copy(authBusy = false, authError = "Couldn't reach the server (${result.code}). Try again.")
                }
        }
    }

    fun onScan(rawScan: String): Job = scope.launch {
        // Checked again because onScan is public and can be called directly, not only from the
        // camera collector.
        if (rawScan.isBlank()) return@launch
        val decision = processScan(rawScan)
        _state.update { it.accumulate(decision) }
        feedback(decision)
    }

    /**
     * A Fail never touches admitted. For example, 3 passes and 1 fail give totalScans 4 and
     * passPercent 75. A reason's first fail enters the map as 1.
     */
    private fun GateUiState.accumulate(decision: ScanDecision): GateUiState = when (decision) {
        // Override and provisional admissions count as passes: the person got in.
        is ScanDecision.Pass, is ScanDecision.Override, is ScanDecision.Provisional -> copy(
            totalScans = totalScans + 1,
            admitted = admitted + 1,
            lastDecision = decision,
        )
        is ScanDecision.Fail -> copy(
            totalScans = totalScans + 1,
            failsByReason = failsByReason + (decision.reason to (
                (failsByReason[decision.reason] ?: 0) + 1
                )),
            lastDecision = decision,
        )
    }
}
