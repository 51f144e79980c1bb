/*
 * Keeps the kit's palette, alpha washes and text styles in one object, and builds background
 * modifiers and text composables on top of it. The modifiers and composables read LZ's colors
 * whenever they are called, so a configure call changes only what is built afterwards. LzText
 * turns its arguments into a style through LZ.text and then overrides alignment and line height.
 * LzLabel is a fixed preset of LzText.
 */
package app.norrevik.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The Kit's shared colors, washes and text styles. bg, surface and accent can be replaced
 *  through configure(); everything else is fixed. */
@Suppress("unused") // one shared toolbox; a given screen reaches for a few of these
object LZ {
    // ---- base colors: near-black warm grays ----
    var bg = Color(0xFF0E0D0B); private set          // canvas    #0e0d0b
    /**
     * This is a plain var, not Compose state, so changing it through configure does not by itself
     * redraw anything already on screen.
     */
    var surface = Color(0xFF1B1811); private set     // solid works #1b1811
    val foam = Color(0.92f, 0.92f, 0.92f)
    val muted = Color(0xFF949494)
    val text = Color(0xFFF2F2F2)
    val rec = Color(0.92f, 0.26f, 0.3f)
    val ice = Color(0.36f, 0.62f, 0.92f)
    val warn = Color(0.98f, 0.62f, 0.16f)

    // ---- accents ----
    var accent = Color(0.84f, 0.65f, 0.18f); private set
    /**
     * Same value as accent's starting value, but it keeps that value after configure replaces
     * accent.
     */
    val gold = Color(0.84f, 0.65f, 0.18f)
    val bright = Color(0.96f, 0.84f, 0.42f)
    val pale = Color(0xFFFCEDA8)
    val choppaGold = Color(0.9f, 0.6f, 0.2f)
    val drop = Color(0xFFF27A1F)
    val skyDeep = Color(0.16f, 0.47f, 0.98f)
    val skyBright = Color(0.82f, 0.94f, 1.0f)

    // ---- translucent overlays ----
    val well = Color.Black.copy(alpha = 0.35f)
    val lift = Color.White.copy(alpha = 0.07f)

    /**
     * One variable font resource is listed four times, each pinned on the weight axis to the
     * FontWeight it is registered under, so a requested weight picks the matching variation.
     */
    private val finlandica: FontFamily = FontFamily(
        Font(R.font.finlandica, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
        Font(R.font.finlandica, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
        Font(R.font.finlandica, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
        Font(R.font.finlandica, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    )
    /**
     * Has only one face, which is why micro() takes no weight.
     */
    private val micro5 = FontFamily(Font(R.font.micro5))

    /**
     * All three colors are replaced together, with no checks. Styles and modifiers built before
     * the call keep the old colors.
     */
    fun configure(bg: Color, surface: Color, accent: Color) {
        this.bg = bg; this.surface = surface; this.accent = accent
    }

    /**
     * copy replaces the tint's own alpha rather than scaling it, so washNamed(gold) is gold at
     * exactly 0.22 alpha.
     */
    fun wash(tint: Color, a: Float) = tint.copy(alpha = a)
    fun washIdle(tint: Color) = tint.copy(alpha = 0.11f)
    fun washNamed(tint: Color) = tint.copy(alpha = 0.22f)
    fun washSelected(tint: Color) = tint.copy(alpha = 0.30f)

    /**
     * The default color is the text Color property, not this function. tracking is in sp, so 1.2f
     * gives 1.2.sp of letter spacing.
     */
    fun text(size: Int, weight: FontWeight = FontWeight.Normal, color: Color = text, tracking: Float = 0f) =
        TextStyle(color = color, fontSize = size.sp, fontWeight = weight, fontFamily = finlandica, letterSpacing = tracking.sp)
    /**
     * Uses the platform monospace family instead of finlandica and has no letter spacing.
     */
    fun mono(size: Int, weight: FontWeight = FontWeight.Normal, color: Color = text) =
        TextStyle(color = color, fontSize = size.sp, fontWeight = weight, fontFamily = FontFamily.Monospace)
    fun micro(size: Int, color: Color = text) =
        TextStyle(color = color, fontSize = size.sp, fontFamily = micro5)
}

/** A sunken background with a gradient shade along its top edge. */
fun Modifier.lzWell(): Modifier = this
    .background(LZ.well)
    .drawBehind {
        // The 10dp shade is converted per draw, so it is 20px at density 2. It fades from 0.55
        // black to transparent and is painted over the well color but under the content.
        val shade = 10.dp.toPx()
        drawRect(
            brush = Brush.verticalGradient(
                listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent),
                startY = 0f,
                endY = shade,
            ),
            topLeft = Offset.Zero,
            size = Size(size.width, shade),
        )
    }

/** A plain screen background. */
fun Modifier.lzScreen(): Modifier = this.background(LZ.well)

/**
 * Reads LZ.surface when the modifier is built.
 */
fun Modifier.lzCard(): Modifier = this.background(LZ.surface)

/** Text in the kit's style, cut off with an ellipsis. */
@Composable
fun LzText(
    text: String,
    size: Int = 14,
    modifier: Modifier = Modifier,
    weight: FontWeight = FontWeight.Normal,
    color: Color = LZ.text,
    tracking: Float = 0f,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: TextUnit = TextUnit.Unspecified,
) {
    // Nullable and Unspecified arguments mean "keep what LZ.text produced".
    val base = LZ.text(size, weight, color, tracking)
    val style = base.copy(
        textAlign = align ?: base.textAlign,
        lineHeight = if (lineHeight != TextUnit.Unspecified) lineHeight else base.lineHeight,
    )
    BasicText(
        text = text,
        modifier = modifier,
        style = style,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A section label: bold, letter-spaced, on one line. */
@Composable
fun LzLabel(text: String, modifier: Modifier = Modifier, color: Color = LZ.muted, size: Int = 11) {
    // With maxLines 1, a label that is too long ends in the ellipsis that LzText sets.
    LzText(
        text = text,
        size = size,
        weight = FontWeight.Bold,
        color = color,
        tracking = 1.2f,
        modifier = modifier,
        maxLines = 1,
    )
}
