/*
 * Draws the stations page as one scrolling column: a microphone row, one row per built-in station,
 * one per user-added station, an address field for adding more, and help text. Every selection
 * goes through the engine's selectStation, and an empty URL stands for the microphone. A row
 * counts as selected when the engine's current station string equals that row's URL, so at most
 * one URL is highlighted, though duplicate URLs would light together. The draft address lives only
 * in this composable's remembered state until it is trimmed, validated and handed to addStation.
 */
package app.norrevik.choppa.lite.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.norrevik.choppa.lite.LiteApp
import app.norrevik.kit.LZ
import app.norrevik.kit.LzText
import app.norrevik.kit.audio.Stations
import app.norrevik.kit.lzTap

/** The stations page: where to sample from (built-ins + your own),
 *  and how to add more. */
@Composable
fun StationsPanel(app: LiteApp) {
    // The engine supplies the current station, its status text, the now-playing title and the
    // user's station list that the rows below compare against.
    val e = app.engine
    val context = LocalContext.current
    // Draft text of the address field, kept across recompositions and reset to empty once the
    // station is added.
    var adding by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // MICROPHONE — an empty station means recording yourself.
        Source(
            title = "MICROPHONE",
            line = "opens only while you record",
            on = e.station.isEmpty()
        ) { e.selectStation("", "") }

        // Selection is an exact string match against each built-in URL, with no normalisation.
        Stations.BUILT_INS.forEach { s ->
            val on = e.station == s.url
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    Source(
                        title = s.name,
                        line = when {
                            // Branch order matters: a selected station shows the radio's title if
                            // it has one, otherwise the engine's status; only unselected rows show
                            // the licence note.
                            on && e.nowPlaying.isNotEmpty() -> e.nowPlaying   // the radio's own title
                            on -> e.stationStatus
                            s.royaltyFree -> "royalty-free"
                            else -> "radio station \u00B7 what you record is yours to clear"
                        },
                        on = on
                    ) { e.selectStation(s.url, s.name) }
                }
                // The outward-arrow button appears only for built-ins that have a site; an empty
                // site gives a row with no button.
                if (s.site.isNotEmpty()) {
                    Door("\u2197", Modifier.width(44.dp).height(56.dp)) { open(context, s.site) }
                }
            }
        }
        // User stations arrive as name and URL pairs; removal is requested by URL alone.
        e.userStations.forEach { (name, url) ->
            val on = e.station == url
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    // An unselected user station shows its raw URL as the second line, since it
                    // has no description.
                    Source(name, if (on) e.stationStatus else url, on) { e.selectStation(url, name) }
                }
                Door("\u00D7", Modifier.width(44.dp).height(56.dp)) { e.removeStation(url) }
            }
        }

        // ADD — any audio address.
        LzText("ADD A STATION \u2014 ANY AUDIO ADDRESS", 12,
            Modifier.padding(top = 8.dp), FontWeight.Bold, Lite.gold, tracking = 1.2f)
        // The fixed 48 dp height lets the children's fillMaxSize take the row's height rather than
        // the whole screen.
        Row(
            Modifier.fillMaxWidth().height(48.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top
        ) {
            Box(
                Modifier.weight(1f).fillMaxSize().background(Lite.well).padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The hint sits under the text field in the same Box and disappears as soon as any
                // character is typed.
                if (adding.isEmpty()) LzText("https://\u2026", 14, color = Lite.muted)
                BasicTextField(
                    value = adding, onValueChange = { adding = it },
                    textStyle = LZ.text(14), singleLine = true,
                    cursorBrush = SolidColor(Lite.gold)
                )
            }
            // Both enabled and lit use the trimmed draft, so surrounding spaces neither block
            // validation nor end up stored; on click the trimmed text is added and the field
            // cleared.
            Door("ADD", Modifier.width(72.dp).fillMaxSize(), enabled = adding.trim().let(Stations::valid), lit = adding.trim().let(Stations::valid)) {
                e.addStation(adding.trim()); adding = ""
            }
        }

        // Opens the external station directory in whatever app handles the link.
        Door("FIND MORE STATIONS \u2197", Modifier.fillMaxWidth().height(44.dp)) {
            open(context, "https://github.com/radio-curator/recommended-radio-streams#the-station-directory")
        }

        // Help text on how picking, recording and returning to the microphone behave.
        LzText(
            "A station plays through Lite when you pick it, and REC records it \u2014 at once, up " +
                "to 12 seconds. It stops by itself once you've sampled it; PLAY RADIO brings it " +
                "back. Pick MICROPHONE to go back to recording yourself.",
            13, color = Lite.muted
        )
        LzText(
            "The two Lucian streams are royalty-free. The radio stations, and any address you " +
                "add, play other people's music: what you record from them is yours to clear.",
            13, color = Lite.muted
        )
    }
}

/** One source row. The whole row is the button. */
@Composable
private fun Source(title: String, line: String, on: Boolean, onSelect: () -> Unit) {
    // The tint, the tap handler and the padding all sit on the row, so the whole 56 dp strip
    // responds to a tap.
    Row(
        Modifier.fillMaxWidth().height(56.dp)
            .background(if (on) Lite.gold.copy(alpha = 0.22f) else Lite.lift)
            .lzTap(title, onClick = onSelect)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // An 18 dp square that gets a 10 dp gold centre only while the row is selected.
        Box(Modifier.size(18.dp).background(Lite.well), contentAlignment = Alignment.Center) {
            if (on) Box(Modifier.size(10.dp).background(Lite.gold))
        }
        Column {
            LzText(title, 14, weight = FontWeight.Bold, color = if (on) Lite.goldHi else Lite.text, tracking = 1f, maxLines = 1)
            // Both lines are limited to one line each so long titles or URLs cannot grow the
            // fixed-height row.
            LzText(line, 12, color = if (on) Lite.text else Lite.muted, maxLines = 1)
        }
    }
}

private fun open(context: Context, url: String) {
    // Any failure to start the view activity, such as no app able to handle the link, is
    // swallowed, so the tap simply does nothing.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
