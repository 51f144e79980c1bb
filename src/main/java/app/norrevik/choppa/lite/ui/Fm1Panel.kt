/*
 * Compose screen that reduces the engine's current take into pads and sends it to a user sound
 * slot on an FM-1. Effects tie the app.fm1 state holder to the screen's lifetime: one re-prepares
 * when fidelity or the edit changes, one polls for the device every second, and disposal cancels
 * then settles. Each recomposition reads m.phase once, and the fidelity note, status line,
 * progress bar and SEND readiness all derive from it. The fidelity, slot and track selectors drop
 * picks while the phase reports busy.
 */
package app.norrevik.choppa.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.norrevik.choppa.lite.LiteApp
import app.norrevik.kit.LzButton
import app.norrevik.kit.LzLabel
import app.norrevik.kit.LzSegmented
import app.norrevik.kit.LzText
import app.norrevik.kit.LzWorkBar
import app.norrevik.kit.fm1.Fm1Send
import app.norrevik.kit.lzWell

import kotlinx.coroutines.delay

/**
 * Formats seconds to one decimal with an " S" suffix, e.g. 6.04 becomes "6.0 S".
 */
private fun secs(s: Double) = "${"%.1f".format(s)} S"

/** Reduces the current take to pads and sends it to a user sound slot on an FM-1. */
@Composable
fun Fm1Panel(app: LiteApp) {
    val m = app.fm1
    val e = app.engine
    val tint = Lite.gold
    val phase = m.phase
    val sending = phase.busy

    // Re-prepare whenever the fidelity or the edit changes.
    LaunchedEffect(m.fidelity, e.edges, e.pitches, e.reversed) {
        // Playback stops before the take is reduced again with 0 as the first argument. The effect
        // restarts whenever fidelity, edges, pitches or reversal change, so every edit yields a
        // fresh reduction.
        e.stop()
        m.prepare(0, app.fm1Source())
    }
    // Poll the device once a second while this page is on screen.
    LaunchedEffect(Unit) {
        // The loop has no exit of its own; it ends when the page leaves composition and
        // LaunchedEffect cancels its coroutine at the delay.
        while (true) { m.refreshDevice(); delay(1000) }
    }
    // On leaving the page, any running work is cancelled first and settle runs after it.
    DisposableEffect(Unit) { onDispose { m.cancel(); m.settle() } }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ── FIDELITY: trades quality for time.
        LzLabel("FIDELITY", color = Lite.text, size = 12)
        // The highlighted segment is usedFidelity, not the picked one, so it shows the rate
        // actually used when the reduction had to step down.
        LzSegmented(Fm1Send.RATE_LABELS, m.usedFidelity, Modifier.fillMaxWidth(),
            tint, onSelect = { if (!sending) m.pickFidelity(it) })
        LzLabel(
            when {
                phase is Fm1Send.Phase.TooLong ->
                    "${secs(phase.seconds)} — THE FM-1 HOLDS ${secs(Fm1Send.capacitySeconds(Fm1Send.RATES.size - 1))} AT 8K"
                phase is Fm1Send.Phase.Empty -> "NOTHING TO SEND YET"
                // prepared is read again on the next line, and the !! assumes it is still non-null
                // there.
                m.prepared != null -> {
                    val p = m.prepared!!
                    "${secs(p.seconds)} OF ${secs(p.capacity)} AT ${Fm1Send.RATE_LABELS[p.fidelity]} " +
                        "— ${p.pads.size} PADS" +
                        if (m.steppedDown) " — STEPPED DOWN TO FIT" else ""
                }
                else -> "REDUCING…"
            },
            size = 11,
            color = if (m.steppedDown || phase is Fm1Send.Phase.TooLong) Lite.goldHi else Lite.muted,
        )

        // ── Audition: tap a pad to hear it, as it is or as the FM-1 will store it.
        LzLabel("HEAR A PAD", color = Lite.text, size = 12)
        LzSegmented(listOf("AS IT IS", "ON THE FM-1"), if (m.previewReduced) 1 else 0,
            Modifier.fillMaxWidth(), tint, 34.dp) { m.pickPreview(it == 1) }
        // With nothing prepared this is an empty list, so no pad rows are drawn.
        val pads = m.prepared?.pads.orEmpty()
        // Pads in rows of eight; a short row is filled out with empty cells.
        pads.chunked(8).forEach { chunk ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                chunk.forEach { pad ->
                    LzButton("${pad.index + 1}", Modifier.weight(1f).height(40.dp),
                        active = m.auditioning == pad.index, enabled = !sending,
                        tint = tint, size = 14,
                        onClick = { m.audition(pad.index) })
                }
                // Pads the row out to eight weighted cells so buttons keep one width; e.g. 11 pads
                // give rows of 8 and 3, and the second row gets 5 empty cells.
                repeat(8 - chunk.size) { Row(Modifier.weight(1f)) {} }
            }
        }

        // ── Target: which user sound to overwrite, which track will play it.
        LzLabel("SLOT — THE SOUND IT REPLACES", color = Lite.text, size = 12)
        LzSegmented((0 until Fm1Send.SLOTS).map { "USR${it + 1}" }, m.slot,
            Modifier.fillMaxWidth(), tint) { if (!sending) m.pickSlot(it) }
        LzLabel("TRACK — THE ONE THAT WILL PLAY IT", color = Lite.text, size = 12)
        LzSegmented((0 until Fm1Send.TRACKS).map { "${it + 1}" }, m.track,
            Modifier.fillMaxWidth(), tint) { if (!sending) m.pickTrack(it) }

        // ── Status line and progress.
        Column(
            Modifier.fillMaxWidth().lzWell().padding(12.dp).height(74.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each branch yields the line and an alarm flag, and the flag selects the goldHi
            // colour. Phases not listed fall to the idle text, which raises the alarm only when no
            // device name is known.
            val (line, alarm) = when (phase) {
                is Fm1Send.Phase.Sending -> "SENDING TO USR${m.slot + 1} — " +
                    "${phase.done / 1024} OF ${(phase.total / 1024).coerceAtLeast(1)} KB" to false
                is Fm1Send.Phase.Pointing -> "POINTING TRACK ${m.track + 1} AT USR" +
                    "${m.slot + 1}…" to false
                is Fm1Send.Phase.Done -> "SENT — ${phase.what}. PLAY IT FROM THE FM-1’S KEYS." to false
                is Fm1Send.Phase.Failed -> phase.why to true
                is Fm1Send.Phase.TooLong ->
                    "Too long for the FM-1 even at 8K. Record a shorter take." to true
                is Fm1Send.Phase.Empty -> "Record a sound first." to true
                is Fm1Send.Phase.Preparing -> "REDUCING…" to false
                else -> (m.deviceName?.let {
                    "${it.uppercase()} CONNECTED. SEND REPLACES USR" +
                        "${m.slot + 1} AND TRACK ${m.track + 1}’S SOUND."
                } ?: ("No FM-1 found. Plug it in with a USB cable — it can’t take " +
                    "samples over Bluetooth.")) to (m.deviceName == null)
            }
            LzText(line, size = 13, color = if (alarm) Lite.goldHi else Lite.text)
            val work = phase is Fm1Send.Phase.Sending || phase is Fm1Send.Phase.Pointing
                || phase is Fm1Send.Phase.Preparing
            if (phase is Fm1Send.Phase.Sending) {
                // The bar shows the done fraction, with total kept at least 1 so the division
                // never uses zero. Preparing and Pointing pass -1f instead.
                LzWorkBar(phase.done.toFloat() / phase.total.coerceAtLeast(1),
                    tint = tint)
            } else if (work) LzWorkBar(-1f, tint = tint)
        }

        // ── SEND, with STOP while a transfer runs.
        val ready = m.prepared != null && m.deviceName != null
            && !sending && phase !is Fm1Send.Phase.Preparing
        // SEND is enabled only with a prepared result, a known device, no busy phase and no
        // preparation running. STOP shows only during Sending and takes a third of the row.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (phase is Fm1Send.Phase.Sending) LzButton("STOP",
                Modifier.weight(1f),
                sub = "leaves the slot empty") { m.cancel() }
            LzButton("SEND", Modifier.weight(2f),
                named = ready, enabled = ready,
                tint = tint, size = 18,
                sub = "replaces USR${m.slot + 1} on the FM-1") { m.send() }
        }

        // Fixed help text; its figures are written out here and not computed from Fm1Send.
        LzText("The FM-1 needs the NorreVik Kit (Felucca) firmware, and a USB " +
            "cable into this phone. It holds very little — about 7 seconds for " +
            "the whole bank at 22K — so FIDELITY trades quality for time. Each " +
            "pad lands on a key from C4 up.", size = 13, color = Lite.muted)
    }
}
