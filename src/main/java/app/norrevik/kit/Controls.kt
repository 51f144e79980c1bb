package app.norrevik.kit

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import kotlin.math.max
import kotlin.math.min

/** A clickable with a Button role and an optional accessible name [label]. */
@Composable
fun Modifier.lzTap(
    label: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    val src = remember { MutableInteractionSource() }
    // The accessible name is added only when a label is given. Otherwise the clickable carries
    // just the Button role.
    val named = if (label != null) Modifier.semantics { contentDescription = label }
                else Modifier
    return this
        .clickable(
            interactionSource = src,
            indication = null, // no ripple
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
        .then(named)
}

/** Push button. [active] fills the surface with [tint], [named] washes it; an optional
 * [sub] adds a smaller second line. */
@Composable
fun LzButton(
    text: String,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    named: Boolean = false,
    enabled: Boolean = true,
    tint: Color = LZ.accent,
    size: Int = 13,
    sub: String? = null,
    onClick: () -> Unit,
) {
    // When both flags are set, active wins over named.
    val bg = when {
        active -> tint
        named -> LZ.washNamed(tint)
        else -> LZ.lift
    }
    val fg = when {
        // A disabled button keeps the background chosen by active or named and only dims its text.
        !enabled -> LZ.muted.copy(alpha = 0.45f)
        active -> LZ.bg
        named -> tint
        else -> LZ.text
    }
    Column(
        modifier = modifier
            .heightIn(min = 44.dp) // touch target
            .background(bg)
            // The button text is the accessible name.
            .lzTap(text, enabled, onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LzText(text, size = size, weight = FontWeight.Bold, color = fg, lineHeight = 1f.em, maxLines = 1)
        if (sub != null) LzText(sub, size = 10, weight = FontWeight.SemiBold, color = fg.copy(alpha = 0.8f), maxLines = 1)
    }
}

/** Segmented control: one equal-width cell per option, the [selected] one filled with [tint]. */
@Composable
fun LzSegmented(
    options: List<String>,
    selected: Int,
    modifier: Modifier = Modifier,
    tint: Color = LZ.accent,
    height: Dp = 40.dp,
    onSelect: (Int) -> Unit,
) {
    Row(
        modifier = modifier.height(height),
        horizontalArrangement = Arrangement.spacedBy(2.dp), // gap between cells
        verticalAlignment = Alignment.Top,
    ) {
        options.forEachIndexed { i, label ->
            val on = i == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(height)
                    .background(if (on) tint else LZ.lift)
                    .lzTap(label) { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) {
                LzText(label, size = 12, weight = FontWeight.Bold,
                    color = if (on) LZ.bg else LZ.text, lineHeight = 1f.em, maxLines = 1)
            }
        }
    }
}

/** Horizontal fader with the label on the left and [readout] on the right. Dragging
 * scrubs the value across [range]; a double tap resets it to [default]. With [bipolar]
 * the fill runs between [default] and the value. */
@Composable
fun LzFader(
    label: String,
    readout: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    default: Float,
    modifier: Modifier = Modifier,
    tint: Color = LZ.accent,
    bipolar: Boolean = false,
    onChange: (Float) -> Unit,
) {
    // rememberUpdatedState lets the gesture handlers read the current value and
    // callback without restarting the gesture detection.
    val live by rememberUpdatedState(value)
    val pushChange by rememberUpdatedState(onChange)
    val span = range.endInclusive - range.start
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            LzLabel(label)
            LzText(readout, size = 12, weight = FontWeight.SemiBold, color = LZ.text, maxLines = 1)
        }
        Spacer(Modifier.height(4.dp))
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .semantics { contentDescription = "$label $readout" }
                // Double tap resets to the default value.
                .pointerInput(range) {
                    detectTapGestures(onDoubleTap = { pushChange(default) })
                }
                // Drag scrubs relative to the current value.
                .pointerInput(range) {
                    detectDragGestures { change, drag ->
                        change.consume()
                        val w = size.width.toFloat()
                        // Horizontal drag maps to value in proportion to the track width: on a 300
                        // px track with a span of 2, a 30 px drag moves the value by 0.2.
                        val dv = (drag.x / w) * span
                        // The step starts from the latest value passed in, so the caller must feed
                        // each result back for successive drag events to add up; the result is
                        // clamped to the range.
                        pushChange((live + dv).coerceIn(range.start, range.endInclusive))
                    }
                },
        ) {
            val w = size.width.toFloat()
            val h = size.height.toFloat()
            drawRect(LZ.well) // trough
            // This maps the value to a 0..1 position on the track. Values outside the range pin to
            // an end.
            val frac = ((value - range.start) / span).coerceIn(0f, 1f)
            if (bipolar) {
                // The fill spans between the value and the default position.
                val cf = ((default - range.start) / span).coerceIn(0f, 1f)
                // Taking min and max lets the fill work whether the value sits above or below the
                // default.
                val x0 = min(frac, cf) * w
                val x1 = max(frac, cf) * w
                drawRect(tint.copy(alpha = 0.55f), topLeft = Offset(x0, 0f), size = Size(x1 - x0, h))
                // A 2 px marker centred on the default position.
                drawRect(LZ.muted.copy(alpha = 0.6f), topLeft = Offset(cf * w - 1f, 0f), size = Size(2f, h))
            } else {
                drawRect(tint.copy(alpha = 0.55f), size = Size(frac * w, h))
            }
            // Thumb at the value.
            val tw = 10.dp.toPx()
            // The thumb is centred on the value but clamped so it stays inside the track at both
            // ends instead of hanging half outside.
            drawRect(tint, topLeft = Offset((frac * w - tw / 2).coerceIn(0f, w - tw), 0f), size = Size(tw, h))
        }
    }
}

/** Square toggle: a well that shows a [tint] block when [on], followed by [label]. */
@Composable
fun LzBlockToggle(
    label: String,
    on: Boolean,
    modifier: Modifier = Modifier,
    tint: Color = LZ.accent,
    onToggle: () -> Unit,
) {
    Row(
        modifier = modifier
            .heightIn(min = 40.dp)
            .lzTap(label, onClick = onToggle),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(20.dp).background(LZ.well),
            contentAlignment = Alignment.Center,
        ) { if (on) Box(Modifier.size(12.dp).background(tint)) }
        Spacer(Modifier.width(10.dp))
        LzLabel(label, color = if (on) LZ.text else LZ.muted, size = 12)
    }
}

/** 6dp work bar. While [active], a [progress] of 0..1 fills the bar and a negative
 * [progress] shows an endlessly repeating sweep. */
@Composable
fun LzWorkBar(
    progress: Float,
    modifier: Modifier = Modifier,
    active: Boolean = true,
    tint: Color = LZ.accent,
) {
    // The sweep keeps animating whether or not it is drawn. It only shows while active with
    // negative progress.
    val sweep by rememberInfiniteTransition(label = "sweep").animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Restart),
        label = "sweep",
    )
    Canvas(modifier = modifier.fillMaxWidth().height(6.dp)) {
        drawRect(LZ.well)
        if (active) {
            // A progress of exactly 0 is determinate and draws an empty bar. Only negative values
            // show the sweep.
            if (progress >= 0f) {
                // Progress above 1 is clamped and draws a full bar.
                drawRect(tint, size = Size(size.width * progress.coerceIn(0f, 1f), size.height))
            } else {
                // Indeterminate: a block 28% of the width travels across, entering and
                // leaving fully off-screen.
                val seg = size.width * 0.28f
                // With sweep running from 0 to 1, x runs from -seg to the full width. At a width
                // of 100, seg is 28 and x goes from -28 to 100, so the block starts just off the
                // left edge and ends just off the right.
                val x = -seg + (size.width + seg) * sweep
                val a = x.coerceAtLeast(0f)
                val b = (x + seg).coerceAtMost(size.width)
                // At the ends of the sweep the clipped block has no width, so nothing is drawn.
                if (b > a) {
                    drawRect(tint, topLeft = Offset(a, 0f), size = Size(b - a, size.height))
                }
            }
        }
    }
}

/** Data readout: a small label over a SemiBold value. */
@Composable
fun LzReadout(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    color: Color = LZ.text,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LzLabel(label, size = 10)
        LzText(value, size = 16, weight = FontWeight.SemiBold, color = color, maxLines = 1)
    }
}
