/*
 * Holds the app's fixed colour palette as opaque ARGB constants on a singleton object. Composables
 * read these directly, for example for the help panel's headings and body text.
 */
package app.norrevik.choppa.lite.ui

import androidx.compose.ui.graphics.Color

/** The app's colours. */
object Lite {
    val well = Color(0xFF08_0B_0B)
    val ground = Color(0xFF0D_1111)
    val body = Color(0xFF17_1D_1D)
    val lift = Color(0xFF1F_2727)
    val line = Color(0xFF30_3C_3C)
    val gold = Color(0xFFE6_99_33)
    val goldHi = Color(0xFFFF_C4_5C)
    val start = Color(0xFF6B_A3_F0)
    val rec = Color(0xFFEB_42_4D)
    val text = Color(0xFFF2_F2_F2)
    val muted = Color(0xFF94_94_94)
}
