/*
 * Hosts the gate screen. onCreate takes the shared container from GateApplication and builds a
 * GateViewModel whose login and scan lambdas switch to the IO dispatcher. It then sets GateRoot as
 * the Compose content, and GateRoot draws GateApp with either a camera permission prompt or a
 * denial dialog on top, chosen by two state flags. The activity-owned coroutine scope and
 * ScanFeedback last until onDestroy, which releases the feedback and then cancels the scope.
 */
package com.caltatro.edge.gate

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.caltatro.edge.gate.auth.DeviceCredentials
import com.caltatro.edge.gate.scan.ScanFeedback
import com.caltatro.edge.gate.ui.GateApp
import com.caltatro.edge.gate.ui.GateViewModel
import com.caltatro.edge.uikit.theme.CaltaTroTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling its siblings, and
     * Main.immediate runs work at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var scanFeedback: ScanFeedback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast works only when GateApplication is the manifest's application class, whose
        // onCreate sets container before any activity is created.
        val container = (application as GateApplication).container
        scanFeedback = ScanFeedback(this)
        val viewModel = GateViewModel(
            login = { tenant, email, password ->
                withContext(Dispatchers.IO) {
                    // When no device state row is stored, login still goes ahead, with
                    // gateDeviceId taken from orEmpty().
                    val deviceId = container.database.deviceStateDao().get()?.deviceId
                    container.loginService.login(
                        DeviceCredentials(
                            tenantSlug = tenant,
                            email = email,
                            password = password,
                            gateDeviceId = deviceId.orEmpty(),
                        )
                    )
                }
            },
            processScan = { raw -> withContext(Dispatchers.IO) { container.processor.process(raw) } },
            feedback = scanFeedback::feedback,
            scope = scope,
        )

        setContent {
            CaltaTroTheme {
                GateRoot(viewModel)
            }
        }
    }

    @Composable
    fun GateRoot(viewModel: GateViewModel) {
        // The permission check runs once when the state is first remembered, not on every
        // recomposition, and afterwards only the launcher callback changes the value.
        var cameraGranted by remember {
            mutableStateOf(
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
            )
        }
        // cameraDenied is kept apart from cameraGranted so a refusal can show the dialog instead
        // of the prompt.
        val cameraDenied = remember { mutableStateOf(false) }

        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            cameraGranted = granted
            if (!granted) cameraDenied.value = true
        }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            GateApp(viewModel)
            // Trace: at start, with the permission not granted and not denied, the prompt shows. A
            // refusal sets granted=false and denied=true, so the dialog shows. "Not now" then sets
            // denied=false, and the prompt shows again.
            if (!cameraGranted && !cameraDenied.value) {
                PermissionPrompt(onRequestPermission = { launcher.launch(Manifest.permission.CAMERA) })
            }
            // Shown after the camera permission request was refused.
            if (cameraDenied.value) {
                // Every exit from the dialog clears cameraDenied. "Allow" also requests the
                // permission again, so a second refusal reopens the dialog.
                AlertDialog(
                    onDismissRequest = { cameraDenied.value = false; },
                    title = { Text("Camera required") },
                    text = { Text("Scanning tickets needs camera access.") },
                    confirmButton = {
                        Button(onClick = { cameraDenied.value = false; launcher.launch(Manifest.permission.CAMERA) }) {
                            Text("Allow")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { cameraDenied.value = false; }) { Text("Not now") }
                    },
                )
            }
        }
    }

    override fun onDestroy() {
        // The isInitialized guard avoids an exception if onDestroy runs before onCreate assigned
        // scanFeedback.
        if (::scanFeedback.isInitialized) scanFeedback.release()
        // Cancelling the scope stops any coroutine still running in the scope handed to the view
        // model.
        scope.cancel()
        super.onDestroy()
    }
}

/** Camera permission prompt with a button that requests access. */
@Composable
fun PermissionPrompt(
    onRequestPermission: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column fills the whole Box and is drawn after GateApp, so it sits on top of the scanner
    // UI, centred with 24dp padding.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Camera permission required for scanning.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Button(
            onClick = onRequestPermission,
            modifier = Modifier.padding(top = 16.dp),
        ) {
            Text("Grant Permission")
        }
    }
}
