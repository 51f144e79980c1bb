/*
 * Draws the take library as one scrolling column: two action buttons, a status line or empty hint,
 * one row per take, then fixed notes on importing and FM-1 slot capacity. Every row reads its data
 * from the engine's take list, current take id and name, and working and recording flags; taps
 * call back into the engine to rescan, create, load or delete takes. A single remembered id tracks
 * which take's delete confirmation is open, so at most one confirmation row shows. Door is the
 * shared button used by the top row.
 */
package app.norrevik.choppa.lite.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.norrevik.choppa.lite.LiteApp
import app.norrevik.choppa.lite.engine.LiteEngine
import app.norrevik.choppa.lite.engine.TakeStore
import app.norrevik.kit.LzText
import app.norrevik.kit.lzTap
import app.norrevik.kit.fm1.Fm1Send

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * LIBRARY — the saved takes: IMPORT and + NEW TAKE up top, then one 64dp row
 * per take with its waveform behind the name. Tap loads a take into the pads;
 * × arms an inline confirmation (DELETE/KEEP) before the take is deleted.
 */
@Composable
fun LibraryPanel(app: LiteApp, onImport: () -> Unit) {
  val e = app.engine
  // An empty string means no confirmation is open; tapping × again on the same row sets it back to
  // empty.
  var asking by remember { mutableStateOf("") } // take id awaiting delete confirm
  // Keyed on Unit, so the rescan runs once when the panel enters composition, not on every
  // recomposition.
  LaunchedEffect(Unit) { e.refreshTakes() }
  // While busy, IMPORT, NEW TAKE, the load taps and the × taps are disabled; the DELETE and KEEP
  // buttons pass no enabled flag.
  val busy = e.working || e.recording

  // The current take may not be in the scanned list yet: show it at the top from
  // the engine's own id and name until the list contains that id.
  val rows = if (e.takeId.isNotEmpty() && e.takes.none { it.id == e.takeId })
    // The placeholder has zero frames and empty wave and cuts, so its row draws no waveform, reads
    // EMPTY, has no date and gets no × button.
    listOf(TakeStore.Meta(e.takeId, e.takeName, 0L, 0, floatArrayOf(), floatArrayOf())) + e.takes
  else e.takes

  Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Row(Modifier.fillMaxWidth().height(44.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
      Door("IMPORT", Modifier.weight(1f).fillMaxSize(), enabled = !busy) { onImport() }
      Door("+ NEW TAKE", Modifier.weight(1f).fillMaxSize(), enabled = !busy) { e.newTake() }
    }
    if (e.working) LzText(e.message, 13, color = Lite.goldHi)
    if (rows.isEmpty() && !e.working) {
      LzText("Nothing yet. REC makes a take, + NEW TAKE starts an empty one, IMPORT brings a file in.", 14, color = Lite.muted)
    }
    rows.forEach { meta ->
      val active = meta.id == e.takeId
      Row(Modifier.fillMaxWidth().height(64.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        Box(
          Modifier.weight(1f).fillMaxSize().background(if (active) Lite.gold.copy(alpha = 0.22f) else Lite.lift)
            .lzTap("${meta.name}. Tap to load it.", enabled = !busy) { e.pickTake(meta.id) },
        ) {
          // Only takes with audio get a canvas; the name and duration text are laid over it.
          if (meta.frames > 0) Canvas(Modifier.fillMaxSize()) {
            // Waveform behind the name, cut seams faintly across. The band starts
            // below the 24dp name line and stops 4dp above the bottom.
            val top = 24.dp.toPx()
            // For example, a 64dp row at density 1 gives top 24, h = 64 − 24 − 4 = 36 and mid =
            // 42.
            val h = size.height - top - 4.dp.toPx()
            val mid = top + h / 2f
            // Chop edges: 0, the cuts inside (0, 1), then 1.
            val points = buildList {
              add(0f)
              // Cuts at 0, at 1 or outside that range are dropped; the rest are kept in their
              // stored order.
              meta.cuts.filter { it > 0f && it < 1f }.forEach { add(it) }
              add(1f)
            }
            for (i in 0 until points.size - 1) {
              // With cuts [0.25, 0.5], points are 0, 0.25, 0.5, 1, so only i = 1 shades the span
              // 0.25 to 0.5.
              if (i % 2 == 1) drawRect( // shade every second chop
                color = Lite.gold.copy(alpha = 0.07f),
                topLeft = Offset(size.width * points[i], top),
                size = Size(size.width * (points[i + 1] - points[i]), h),
              )
            }
            // maxOf keeps an empty wave from dividing by zero; each peak gets an equal slice of
            // the width.
            val step = size.width / maxOf(1, meta.wave.size)
            meta.wave.forEachIndexed { i, p ->
              val a = maxOf(1f, p * h * 0.5f)
              drawRect(
                if (active) Lite.goldHi else Lite.gold.copy(alpha = 0.7f),
                Offset(i * step, mid - a), Size(maxOf(1f, step * 0.7f), a * 2f),
              )
            }
            // Drawn last, so the seam lines sit over both the shading and the bars.
            meta.cuts.forEach { c ->
              if (c > 0f && c < 1f) drawRect(Lite.line, Offset(size.width * c, top), Size(1f, h))
            }
          }
          LzText(meta.name, 13, Modifier.padding(start = 8.dp, top = 4.dp), FontWeight.Bold, color = if (active) Lite.goldHi else Lite.text, maxLines = 1)
          // Seconds are frames divided by LiteEngine.RATE, shown to one decimal, so RATE × 3
          // frames reads "3.0 S".
          val dur = if (meta.frames > 0) "%.1f S".format(meta.frames.toFloat() / LiteEngine.RATE) else "EMPTY"
          // created is passed to Date as epoch milliseconds; zero or below drops the stamp, and
          // Locale.US fixes the month text before uppercasing.
          val stamp = if (meta.created > 0) " · " + SimpleDateFormat("d MMM HH:mm", Locale.US).format(Date(meta.created)).uppercase(Locale.US) else ""
          LzText("$dur$stamp", 11, Modifier.align(Alignment.TopEnd).padding(end = 8.dp, top = 5.dp), color = Lite.muted, maxLines = 1)
        }
        // Only takes with audio can be deleted from here, matching the canvas condition above.
        if (meta.frames > 0) Box(
          Modifier.width(44.dp).fillMaxSize().background(if (asking == meta.id) Lite.rec else Lite.lift)
            .lzTap("Delete ${meta.name}", enabled = !busy) { asking = if (asking == meta.id) "" else meta.id },
          contentAlignment = Alignment.Center,
        ) { LzText("×", 20, weight = FontWeight.Bold, color = Lite.text) }
      }
      if (asking == meta.id) {
        Row(Modifier.fillMaxWidth().height(44.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
          LzText("DELETE ${meta.name}? IT'S GONE FOR GOOD.", 12, Modifier.weight(1f), FontWeight.Bold, color = Lite.rec, maxLines = 1)
          // asking is cleared first, so the confirmation row closes in the same tap that deletes
          // the take.
          Box(Modifier.width(84.dp).fillMaxSize().background(Lite.rec).lzTap("Delete") { asking = ""; e.deleteTake(meta.id) }, contentAlignment = Alignment.Center) {
            LzText("DELETE", 13, weight = FontWeight.Bold, color = Lite.text)
          }
          Box(Modifier.width(64.dp).fillMaxSize().background(Lite.lift).lzTap("Keep") { asking = "" }, contentAlignment = Alignment.Center) {
            LzText("KEEP", 13, weight = FontWeight.Bold, color = Lite.text)
          }
        }
      }
    }
    LzText("IMPORT", 12, Modifier.padding(top = 8.dp), FontWeight.Bold, tracking = 1.2f, color = Lite.gold)
    LzText("Any audio file · mono · first 12 s · normalized.", 13, color = Lite.muted)
    LzText("FOR THE FM-1", 12, Modifier.padding(top = 4.dp), FontWeight.Bold, tracking = 1.2f, color = Lite.gold)
    // Each index goes to both Fm1Send.capacitySeconds and Fm1Send.RATE_LABELS, giving one "seconds
    // AT label" entry per fidelity.
    val fidelities = listOf(0, 2, 5)
    LzText("One slot: " + fidelities.joinToString(" · ") { "%.1f S AT %s".format(Fm1Send.capacitySeconds(it), Fm1Send.RATE_LABELS[it]) } + " · 16 chops · lower FIDELITY fits more.", 13, color = Lite.muted)
  }
}

// A labelled tap target; lit fills it gold.
@Composable
fun Door(text: String, modifier: Modifier, lit: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
  // enabled goes straight to lzTap; lit swaps to a gold fill with well-coloured text, and an unlit
  // disabled door shows muted text.
  Box(modifier.background(if (lit) Lite.gold else Lite.lift).lzTap(text, enabled, onClick), contentAlignment = Alignment.Center) {
    LzText(text, 13, weight = FontWeight.Bold, tracking = 1f, color = if (lit) Lite.well else if (enabled) Lite.text else Lite.muted, maxLines = 1)
  }
}
