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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/** Fondo hundido con una sombra degradada en el borde superior. */
fun Modifier.lzWell(): Modifier = this
    .background(LZ.well)
    .drawBehind {
        // The shade covers the top 10 dp, converted to pixels for the current density, and fades
        // from 55% black to transparent.
        val spring = 10.dp.toPx()
        drawRect(
            brush = Brush.verticalGradient(
                listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent),
                startY = 0f,
                endY = spring,
            ),
            topLeft = Offset.Zero,
            size = Size(size.width, spring),
        )
    }

/** Fondo liso de pantalla. */
fun Modifier.lzScreen(): Modifier = this.background(LZ.well)

/**
 * A plain surface fill, without the top shade that lzWell draws.
 */
fun Modifier.lzCard(): Modifier = this.background(LZ.surface)

/** Texto con el estilo del kit; corta con puntos suspensivos. */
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
    val base = LZ.text(size, weight, color, tracking)
    // The caller's align and lineHeight replace the kit style only when given. Null or Unspecified
    // keeps the base value.
    val style = base.copy(
        textAlign = align ?: base.textAlign,
        lineHeight = if (lineHeight != TextUnit.Unspecified) lineHeight else base.lineHeight,
    )
    // Text past maxLines ends with an ellipsis. The default of Int.MAX_VALUE sets no line limit.
    BasicText(
        text = text,
        modifier = modifier,
        style = style,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Etiqueta de sección en negrita, espaciada y de una sola línea. */
@Composable
fun LzLabel(text: String, modifier: Modifier = Modifier, color: Color = LZ.muted, size: Int = 11) {
    // Labels are always one bold line with 1.2 tracking, so long labels are cut with an ellipsis.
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
