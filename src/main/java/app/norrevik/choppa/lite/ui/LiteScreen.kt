/*
 * The main Compose screen: it keeps the open panel in remembered state and shows either the pad
 * page or a panel under a title row with BACK, and a pending release note overrides both. The pad
 * page reads the LiteEngine's state, including recording, station, selection, chop edges and each
 * pad's loop, pitch and reverse, and sends each tap straight back to an engine call. Take and Chop
 * draw on Canvases through the shared wave and marker helpers and pass drags to
 * TakeWaveDragHandler and ChopWindowDragHandler. Each Pad passes its presses to
 * ChopPadPressHandler. Apart from the panel choice and each pad's held flag, all state lives in
 * the engine and app.
 */
package app.norrevik.choppa.lite.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import app.norrevik.choppa.lite.LiteApp
import app.norrevik.choppa.lite.engine.LiteEngine
import app.norrevik.kit.LZ
import app.norrevik.kit.LzBlockToggle
import app.norrevik.kit.LzButton
import app.norrevik.kit.LzLabel
import app.norrevik.kit.LzReadout
import app.norrevik.kit.LzText
import app.norrevik.kit.LzWorkBar
import app.norrevik.kit.WhatsNewCard
import app.norrevik.kit.lzTap
import kotlin.math.max

/** The main screen: the take, the chop window, sixteen pads, and the panels the menu opens. */
@Composable
fun LiteScreen(app: LiteApp, micSettings: () -> Unit, onImport: () -> Unit) {
    // Remembered only for the life of this composition, so a new LiteScreen starts on the pads.
    var panel by remember { mutableStateOf(Panel.NONE) }
    // A release waiting to be read covers whatever else is open.
    val news = app.whatsNew.showing
    // For example, if panel is HELP and a release is showing, WHATS_NEW is drawn. Once showing
    // goes back to null, HELP returns, because panel itself never changed.
    val shown = if (news != null) Panel.WHATS_NEW else panel
    Column(
        Modifier.fillMaxSize().background(Lite.ground).systemBarsPadding().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Pads extends ColumnScope, so its take, chop and pad grid take their weights directly in
        // this Column.
        if (shown == Panel.NONE) Pads(app, micSettings) { panel = it }
        else Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
            // FM1 and WHATS_NEW need a hyphen and an apostrophe that enum names can't hold; every
            // other panel shows its name, for example LIBRARY.
            val title = when (shown) {
                Panel.FM1 -> "SEND TO FM-1"
                Panel.WHATS_NEW -> "WHAT'S NEW"
                else -> shown.name
            }
            LzLabel(title, Modifier.weight(1f), color = Lite.gold, size = 14)
            // Back always lands on the pads, and closes the release card too.
            Door("BACK", Modifier.width(84.dp).fillMaxHeight()) {
                // Both resets are needed. If only panel were set to NONE, a release still showing
                // would keep shown at WHATS_NEW.
                app.whatsNew.showing = null
                panel = Panel.NONE
            }
        }
        // Weight 1f gives the panel all the height left under the title row.
        if (shown != Panel.NONE) Box(Modifier.weight(1f).fillMaxWidth()) {
            // The else branch serves WHATS_NEW, because NONE never gets here. It draws nothing if
            // news is null.
            when (shown) {
                Panel.MENU -> Menu(app) { panel = it }
                Panel.HELP -> HelpPanel()
                Panel.FM1 -> Fm1Panel(app)
                Panel.LIBRARY -> LibraryPanel(app, onImport)
                Panel.STATIONS -> StationsPanel(app)
                else -> if (news != null) WhatsNewCard(news, "CHOPPA LITE", Modifier.fillMaxSize())
            }
        }
    }
}

/**
 * The menu opens panels through the open callback, except WHAT'S NEW, which goes through
 * app.whatsNew.
 */
@Composable
private fun Menu(app: LiteApp, open: (Panel) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val doors = listOf("HELP" to Panel.HELP, "FM-1" to Panel.FM1, "LIBRARY" to Panel.LIBRARY, "STATIONS" to Panel.STATIONS)
        doors.forEach { (label, p) -> Door(label, Modifier.fillMaxWidth().height(48.dp)) { open(p) } }
        // openLatest sets whatsNew.showing, so the card appears by overriding the panel while
        // panel stays MENU. BACK then returns to the pads, not to the menu.
        Door("WHAT'S NEW", Modifier.fillMaxWidth().height(48.dp)) { app.whatsNew.openLatest() }
        // The toggle reads app.remote and changes it only through app.remoteControl, which
        // LibraryTest shows is kept across starts.
        LzBlockToggle("REMOTE CONTROL", app.remote, Modifier.fillMaxWidth().padding(top = 8.dp), Lite.gold) {
            app.remoteControl(!app.remote)
        }
        LzText("On, scripts on this phone and OSC on port 9128 can drive Lite. Off, nothing answers.", 13, color = Lite.muted)
    }
}

/**
 * Below the top row, the unweighted rows take their natural height, and Take, Chop and the grid
 * share what is left in the ratio 0.7 : 1 : 2. For example, 740 px left over gives 140, 200 and
 * 400 px.
 */
@Composable
private fun ColumnScope.Pads(app: LiteApp, micSettings: () -> Unit, open: (Panel) -> Unit) {
    val e = app.engine
    Row(Modifier.fillMaxWidth().height(44.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Door("MENU", Modifier.width(64.dp).fillMaxHeight()) { open(Panel.MENU) }
        Door("FM-1", Modifier.width(64.dp).fillMaxHeight()) { open(Panel.FM1) }
        // The square stops every sounding pad.
        Box(Modifier.size(44.dp).background(Lite.lift).lzTap("STOP") { e.stop() }, contentAlignment = Alignment.Center) {
            Box(Modifier.size(14.dp).background(Lite.text))
        }
        // REC reads what a tap will do; engine.record decides the rest.
        val rec = when {
            e.recording -> "FINISH"
            e.station.isNotEmpty() && e.stationOn -> "REC · RADIO"
            e.station.isNotEmpty() -> "PLAY RADIO"
            else -> "REC"
        }
        // The button is solid red while recording and faint, at 22% alpha, otherwise.
        Box(
            Modifier.weight(1f).fillMaxHeight().background(if (e.recording) Lite.rec else Lite.rec.copy(alpha = 0.22f))
                .lzTap(rec) { e.record() },
            contentAlignment = Alignment.Center,
        ) { LzText(rec, 14, weight = FontWeight.Bold, tracking = 1f, color = Lite.text, maxLines = 1) }
    }
    LzText(e.message, 14, color = if (e.recording || e.working) Lite.goldHi else Lite.text, maxLines = 2)
    if (e.recording) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        LzText("%.1f S".format(e.seconds), 14, Modifier.width(52.dp), FontWeight.Bold, Lite.rec, maxLines = 1)
        // coerceIn keeps the bar within 0..1, whatever the engine's meter reads.
        LzWorkBar(e.meter.coerceIn(0f, 1f), Modifier.weight(1f), tint = Lite.rec)
    }
    // Shown only while the engine reports the microphone permission denied. The caller's
    // micSettings does the opening.
    if (e.permissionDenied) Door("OPEN MICROPHONE SETTINGS", Modifier.fillMaxWidth().height(44.dp)) { micSettings() }
    // One TextMeasurer is shared by Take and Chop for their marker labels.
    val words = rememberTextMeasurer()
    Take(e, words, Modifier.fillMaxWidth().weight(0.7f))
    Chop(e, words, Modifier.fillMaxWidth().weight(1f))
    val sel = e.selected
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The loop mode 0, 1 or 2 picks the label ONCE, LOOP or BACK AND FORTH, and any mode above
        // 0 lights the button.
        val loop = e.loops[sel]
        LzButton("LOOP", Modifier.weight(1.4f), active = loop > 0, tint = Lite.gold, sub = listOf("ONCE", "LOOP", "BACK AND FORTH")[loop]) { e.cycleLoop(sel) }
        LzButton("REV", Modifier.weight(1f), active = e.reversed[sel], tint = Lite.gold) { e.toggleReverse(sel) }
        LzButton("AUTO", Modifier.weight(1f), tint = Lite.gold) { e.autoChop() }
        val p = e.pitches[sel]
        // Signed display: 5 shows "+5", -3 shows "-3" and 0 shows "0".
        LzReadout("PITCH", if (p > 0) "+$p" else "$p", Modifier.weight(1.2f))
    }
    Column(Modifier.fillMaxWidth().weight(2f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Pad index is r * 4 + c. For example, row 2, column 1 is index 9, labelled PAD 10.
        for (r in 0 until 4) Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (c in 0 until 4) Pad(e, r * 4 + c, Modifier.weight(1f).fillMaxHeight())
        }
    }
}

// The whole take: chop starts, the START/END markers (dragged), and a bright line per sounding pad.
@Composable
private fun Take(e: LiteEngine, words: TextMeasurer, modifier: Modifier) {
    // Keyed on e, so a new engine restarts the gesture loop. Each gesture gets a fresh
    // TakeWaveDragHandler.
    Canvas(
        modifier.background(Lite.well).semantics { contentDescription = "TAKE" }
            .pointerInput(e) { awaitEachGesture { with(TakeWaveDragHandler(e)) { handleWindowDrag() } } },
    ) {
        val w = size.width
        val f = e.frames.toFloat()
        // The window is stored in frames and mapped to pixels. For example, with 96000 frames,
        // windowLo 24000 and a width of 1000 px, lo is 250 px.
        val lo = e.windowLo / f * w
        val hi = e.windowHi / f * w
        wave(e.overview, 0f, w) { x -> if (x in lo..hi) Lite.gold else Lite.muted.copy(alpha = 0.4f) }
        if (e.hasBank) {
            // Only the 15 inner edges get a line; edges[0] and edges[16] are the ends of the 16
            // chops.
            for (k in 1 until 16) drawRect(Lite.line, Offset(e.edges[k] / f * w, 0f), Size(1f, size.height))
            marker(words, lo, Lite.text, "START", false)
            marker(words, hi, Lite.text, "END", true)
        }
        // Heads are fractions of the whole take, and a negative head means that pad isn't
        // sounding.
        e.heads.forEach { h -> if (h >= 0f) drawRect(Lite.text, Offset(h * w - 1f, 0f), Size(2.dp.toPx(), size.height)) }
    }
}

// The selected chop with a little of the sound on each side: blue IN, gold OUT, pitch by dragging.
@Composable
private fun Chop(e: LiteEngine, words: TextMeasurer, modifier: Modifier) {
    val sel = e.selected
    val f0 = e.edges[sel]
    val f1 = e.edges[sel + 1]
    // The same view ChopWindowDragHandler works in: a quarter of the chop (at least MIN_CHOP) each side.
    val side = ((f1 - f0) * 0.25f).toInt().coerceAtLeast(LiteEngine.MIN_CHOP)
    val lo = (f0 - side).coerceAtLeast(0)
    val hi = (f1 + side).coerceAtMost(e.frames)
    // Computed again only when the edges, the selection or the frame count change, as 160 peak
    // bars.
    val peaks = remember(e.edges, sel, e.frames) { e.peaks(lo, hi, 160) }
    Canvas(
        modifier.background(Lite.well).semantics { contentDescription = "CHOP" }
            // Double-tap sits outside the drag so both see each press: the drag never consumes a tap.
            .pointerInput(e, sel) { detectTapGestures(onDoubleTap = { e.setPitch(sel, 0) }) }
            .pointerInput(e, sel) { awaitEachGesture { with(ChopWindowDragHandler(e, sel)) { handleDrag() } } },
    ) {
        // Without a bank, only the background is drawn.
        if (!e.hasBank) return@Canvas
        val w = size.width
        // max(1, …) keeps the divisor above zero when lo equals hi.
        val len = max(1, hi - lo).toFloat()
        val x0 = (f0 - lo) / len * w
        val x1 = (f1 - lo) / len * w
        wave(peaks, 0f, w) { x -> if (x in x0..x1) Lite.goldHi else Lite.muted.copy(alpha = 0.4f) }
        marker(words, x0, Lite.start, "IN", false)
        marker(words, x1, Lite.gold, "OUT", true)
    }
}

@Composable
private fun Pad(e: LiteEngine, i: Int, modifier: Modifier) {
    // held is set by ChopPadPressHandler while a finger is down, so the pad lights before the
    // engine lists it as active.
    val held = remember { mutableStateOf(false) }
    val lit = i in e.active || held.value
    // The pointerInput below restarts only when hasBank changes. The handler it holds captures
    // hasBank, this pad's index and held.
    val handler = ChopPadPressHandler(e.hasBank, { e.hit(i) }, held)
    Box(
        modifier.background(if (lit) Lite.gold.copy(alpha = 0.35f) else Lite.lift)
            .border(1.dp, if (i == e.selected && e.hasBank) Lite.gold else Color.Transparent)
            .semantics { contentDescription = "PAD ${i + 1}"; role = Role.Button }
            .pointerInput(e.hasBank) { detectTapGestures(onPress = { with(handler) { handlePress(it) } }) },
    ) {
        val peaks = e.waves[i]
        Canvas(Modifier.fillMaxSize().padding(horizontal = 4.dp, vertical = 6.dp)) {
            wave(peaks, 0f, size.width) { if (lit) Lite.goldHi else Lite.gold.copy(alpha = 0.7f) }
        }
        LzText("${i + 1}", 11, Modifier.padding(4.dp), FontWeight.Bold, if (lit) Lite.text else Lite.muted)
    }
}

// Peak bars across [from, from + width], centred on the middle line.
private fun DrawScope.wave(peaks: FloatArray, from: Float, width: Float, color: (Float) -> Color) {
    // max(1, …) guards an empty peaks array. For example, 160 peaks over 800 px give a step of 5
    // px and bars 3.5 px wide.
    val step = width / max(1, peaks.size)
    val mid = size.height / 2f
    peaks.forEachIndexed { i, p ->
        val x = from + i * step
        // Bars are at least 1 px each side of the middle. For example, peak 1.0 in a 200 px canvas
        // gives a = 90, so the bar spans 10..190.
        val a = max(1f, p * size.height * 0.45f)
        drawRect(color(x), Offset(x, mid - a), Size(max(1f, step * 0.7f), a * 2f))
    }
}

// A 2dp edge line with its name beside it at the top, inside the line when [left].
private fun DrawScope.marker(words: TextMeasurer, x: Float, color: Color, name: String, left: Boolean) {
    drawRect(color, Offset(x - 1.dp.toPx(), 0f), Size(2.dp.toPx(), size.height))
    val text = words.measure(name, LZ.text(9, FontWeight.Bold, color, 1f))
    // A left label ends 3 dp before the line and a right one starts 3 dp after it. Both are then
    // clamped so the text stays inside the canvas, even for END at the far right.
    val at = if (left) x - text.size.width - 3.dp.toPx() else x + 3.dp.toPx()
    drawText(text, topLeft = Offset(at.coerceIn(0f, max(0f, size.width - text.size.width)), 2.dp.toPx()))
}
