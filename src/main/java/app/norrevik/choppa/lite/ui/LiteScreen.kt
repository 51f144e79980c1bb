package app.norrevik.choppa.lite.ui

import androidx.compose.runtime.Composable
import app.norrevik.choppa.lite.LiteApp
import app.norrevik.kit.LzText

@Composable
fun LiteScreen(app: LiteApp, micSettings: () -> Unit, onImport: () -> Unit) {
    LzText(app.engine.message)
}
