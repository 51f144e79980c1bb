/*
 * Renders the in-app help screen as one scrolling column of fixed text sections. HelpPanel lays
 * out the column and passes each title and body pair to Section, which stacks a small bold heading
 * over larger body text in the Lite palette. No app state is read or changed; the only state is
 * the scroll position, so the panel is purely presentational. The texts are literals, so any
 * change in how the app behaves has to be copied into these strings by hand.
 */
package app.norrevik.choppa.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.norrevik.kit.LzText

/** What Lite does, as a scrolling list of titled sections. */
@Composable
fun HelpPanel() {
    // fillMaxSize gives the column all of its available space, and verticalScroll lets the
    // sections scroll when they are taller than the screen; rememberScrollState keeps the scroll
    // offset across recompositions.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Sections appear in the order they are called, 14 dp apart. Nothing here ties the figures
        // they quote, such as 12 seconds, sixteen chops or eight voices, to any constant, so they
        // must be checked against the behaviour whenever it changes.
        Section("RECORD", "Tap REC. The phone's microphone opens and records up to 12 seconds. Tap FINISH to stop early, or let it finish on its own. The take is cut into sixteen chops where the hits are, and they land on the pads.")
        Section("PLAY", "Tap a pad to play its chop. Up to eight sound at once; tapping a pad that is playing starts it again. The square stops everything. The screen shows the whole take, where each chop starts, and a bright line where each sounding pad is.")
        Section("START AND END", "The two markers on the take set the part the sixteen chops share. Drag START or END: nothing is re-chopped — every chop keeps its share and stretches or squeezes with the window. Outside the markers is left out.")
        // The longest body. Section does not limit its length, so the body simply wraps onto as
        // many lines as it needs inside the scrolling column.
        Section("THE CHOP WINDOW", "Under the take is the chop you played last, with a little of the sound on each side. Drag its blue IN or gold OUT edge to move where it starts and ends — a chop's OUT is the next chop's IN, so the neighbour moves with it. Drag up or down anywhere else to pitch it, a semitone at a time; double-tap for no pitch. LOOP steps through ONCE, LOOP and BACK AND FORTH — a looping pad plays until you tap it again or press the square. REV plays it backwards. AUTO finds all sixteen chops again from the sound, inside the markers, and clears what you set by hand.")
        Section("LOUDNESS", "A take is normalized as it lands: its loudest moment is brought up to just under full, so a quiet recording plays loud.")
        Section("LIBRARY", "Every take is kept on this phone. LIBRARY lists them, newest first, each with its wave and where its chops fall. Tap one to load it, with its markers and every chop the way you left it. REC records into the take you are on and replaces its sound; + NEW TAKE starts an empty one first, so the old one stays. IMPORT brings in any audio file as a new take — mono, its first 12 seconds, normalized. × asks DELETE or KEEP; a deleted take is gone for good. A take that is too short, silent or interrupted keeps the one you had.")
        Section("STATIONS", "STATIONS picks what REC records: the MICROPHONE, one of six built-in stations, or any audio address you ADD. A station plays through Lite when you pick it, so you can choose your moment, and REC — it reads REC · RADIO — records it at once. Once you have your sample the station stops by itself. It stays picked: the button reads PLAY RADIO, which brings it back on, and REC · RADIO samples it again. The two Lucian streams are royalty-free and show what's playing. The other four are radio stations: what you record from them is yours to clear. ↗ opens a station's site; FIND MORE STATIONS ↗ opens a list of addresses you can paste in.")
        // The send requirements and the roughly 7 seconds at 22K are prose only; nothing in this
        // panel reads them from the send code.
        Section("SEND TO FM-1", "Plug an M-VAVE FM-1 running the NorreVik Kit (Felucca) firmware into this phone with a USB cable, then tap FM-1 or open it from the menu. FIDELITY picks the sample rate — the FM-1 holds very little, about 7 seconds for the whole bank at 22K, so lower is longer. HEAR A PAD plays either the pad as it is or exactly what the FM-1 will play. SLOT is the user sample slot it replaces, TRACK is the one that will play it. SEND writes the bank, then points that track at it; your chops land on the keys from C4 up. STOP during a send leaves the slot empty. It only works over USB: the FM-1 can't take samples over Bluetooth.")
        Section("MICROPHONE", "The microphone is only open while you record, and is never played back. If access was refused, OPEN MICROPHONE SETTINGS takes you to where you can allow it.")
        // The port number and the default-off setting are stated as text; nothing here reads them
        // from the remote-control settings.
        Section("REMOTE CONTROL", "In the menu. On, everything Lite does — record, finish, the pads, stop, SEND TO FM-1 — can be called from outside the app: by a script on the phone, or over the Wi-Fi on the NorreVik OSC port 9128, where Lite also announces itself and broadcasts its state as it changes. Off (the default), the port is closed and the app ignores them. Recording and sending ask for confirmation.")
        Section("PRIVACY", "Nothing you record leaves this phone, except down a USB cable to an FM-1 when you send it. The network is used for two things: a station you pick is streamed in, and — only while REMOTE CONTROL is on — Lite answers and announces on the NorreVik OSC port.")
        Section("THE WHOLE CHOPPA", "Four banks, a sequencer, punch-in, a library, resampling and more: sampler.example/choppa.")
    }
}

/**
 * Draws one titled block. Its 4 dp spacing keeps the heading close to its own body, while the
 * parent's 14 dp keeps separate sections apart.
 */
@Composable
private fun Section(title: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The heading is smaller than the body, bold, in Lite.gold and letter-spaced by 1.2, so it
        // reads as a label and not as prose.
        LzText(title, size = 12, weight = FontWeight.Bold, color = Lite.gold, tracking = 1.2f)
        // The body uses the larger size 14 in Lite.text, the palette's near-white, so it contrasts
        // with the dark backgrounds.
        LzText(body, size = 14, color = Lite.text)
    }
}
