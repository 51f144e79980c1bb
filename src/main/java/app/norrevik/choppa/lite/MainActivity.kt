package app.norrevik.choppa.lite

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.graphics.toArgb
import app.norrevik.choppa.lite.ui.Lite
import app.norrevik.choppa.lite.ui.LiteScreen

class MainActivity : ComponentActivity() {
    private val app get() = application as LiteApp
    private var answer: ((Boolean) -> Unit)? = null
    /**
     * Before the first request the rationale check is also false, so this flag tells "never asked"
     * apart from "permanently denied".
     */
    private var asked = false
    /**
     * Each result goes to the waiting callback once, then the callback is cleared. A result with
     * no callback waiting is dropped.
     */
    private val permission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> answer?.invoke(granted); answer = null }
    // IMPORT: pick an audio file and hand it to the engine.
    private val importer = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) app.engine.importFile(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val body = Lite.body.toArgb()
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(body),
            navigationBarStyle = SystemBarStyle.dark(body),
        )
        // The screen stays awake while Lite is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The engine asks for the microphone through us, because only an Activity can ask.
        app.engine.askMic = { done ->
            if (asked && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                // Permanently denied — the system dialog will not come back.
                done(false)
            } else {
                // Set before launching, so the next ask can read a false rationale as a permanent
                // denial.
                asked = true
                answer = done
                permission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
        // Mic settings are handed to the screen because after a permanent denial only the system
        // settings page can grant the microphone.
        setContent { LiteScreen(app, ::micSettings) { importer.launch("audio/*") } }
    }

    override fun onStart() {
        super.onStart()
        app.engine.foreground()
    }

    override fun onStop() {
        app.engine.background()
        // Letting go of Lite lets go of the FM-1 too.
        app.fm1.cancel()
        app.fm1.settle()
        super.onStop()
    }

    override fun onDestroy() {
        // The engine outlives this Activity; a destroyed one can no longer ask for the microphone.
        app.engine.askMic = null
        super.onDestroy()
    }

    private fun micSettings() {
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null),
            )
        )
    }
}
