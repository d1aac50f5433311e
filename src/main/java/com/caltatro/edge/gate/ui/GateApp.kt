/*
 * Top-level UI that picks between a login form and a scan screen from the view model's state flow.
 * The form keeps its own field text and hands all three values to submitLogin. The scan screen
 * routes camera codes to onCameraScan and shows counters, failures by reason and a label for the
 * last decision. Apart from field text, everything shown comes from viewModel.state.
 */
package com.caltatro.edge.gate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.caltatro.edge.gate.decision.ScanDecision

/**
 * The gate's screens: the device login form until [GateUiState.loggedIn], then the scan
 * screen with the camera preview and the running figures of [GateViewModel.state].
 */
@Composable
fun GateApp(viewModel: GateViewModel) {
    // Each new GateUiState recomposes this, so the screen switches as soon as loggedIn flips.
    val state by viewModel.state.collectAsState()
    if (state.loggedIn) {
        ScanScreen(state, onCode = viewModel::onCameraScan)
    } else {
        LoginForm(state, onSubmit = { tenant, email, password ->
            viewModel.submitLogin(tenant, email, password)
        })
    }
}

@Composable
private fun LoginForm(state: GateUiState, onSubmit: (String, String, String) -> Unit) {
    // rememberSaveable keeps the typed values across configuration changes and activity
    // recreation.
    var tenant by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Gate device login", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(tenant, { tenant = it }, label = { Text("Tenant") }, singleLine = true)
        OutlinedTextField(email, { email = it }, label = { Text("E-mail") }, singleLine = true)
        OutlinedTextField(
            password,
            { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        // The button is disabled while a login is in flight, which stops repeat taps from
        // submitting twice. Values are sent exactly as typed, without trimming.
        Button(onClick = { onSubmit(tenant, email, password) }, enabled = !state.authBusy) {
            Text("Sign in")
        }
        state.authError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun ScanScreen(state: GateUiState, onCode: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Every decoded frame goes straight to onCameraScan, repeats included.
        CameraPreview(onCode, Modifier.fillMaxWidth().height(CAMERA_HEIGHT_DP.dp))
        Text("Scans: ${state.totalScans}")
        Text("Admitted: ${state.admitted}")
        Text("Pass: ${state.passPercent}%")
        // One line for each entry of failsByReason, in the map's iteration order.
        state.failsByReason.forEach { (reason, count) -> Text("Failed ${reason.name}: $count") }
        state.lastDecision?.let {
            Text("Last: ${it.label()}", style = MaterialTheme.typography.titleLarge)
        }
    }
}

/**
 * Text for the last-decision line. Fail shows the enum name and Provisional shows the serial.
 */
private fun ScanDecision.label(): String = when (this) {
    is ScanDecision.Pass -> "PASS"
    is ScanDecision.Fail -> "FAIL ${reason.name}"
    is ScanDecision.Provisional -> "PROVISIONAL $qrSerial"
    is ScanDecision.Override -> "OVERRIDE"
}

private const val CAMERA_HEIGHT_DP = 240
