/*
 * Holds release-note data and draws one release as a scrollable card. The headline block comes
 * first, then each item becomes a shaded row with its kind tag, coloured by kind, beside the line.
 * When the release has a video link, two equal-width buttons either open it with ACTION_VIEW or
 * hand it to a share chooser as plain text, both launched from the composition's context.
 */
package app.norrevik.kit

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** In-app release notes, by version. */
object WhatsNew {
    /**
     * The tag is the exact text printed in each row's label column.
     */
    enum class Kind(val tag: String) { NEW("NEW"), BETTER("BETTER"), FIXED("FIXED") }
    class Item(val kind: Kind, val line: String)
    /**
     * A null video hides both clip buttons.
     */
    class Release(
        val version: String,
        val date: String,
        val headline: String,
        val items: List<Item>,
        val video: String? = null,
    )
}

/**
 * The glanceable changelog card. App name, version and date, a headline, the
 * release's lines tagged NEW / BETTER / FIXED, plus WATCH and SHARE buttons
 * for the clip when one exists.
 */
@Composable
fun WhatsNewCard(release: WhatsNew.Release, appName: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        LzLabel("$appName ${release.version} · ${release.date}", color = LZ.muted)
        LzText(release.headline, size = 22, weight = FontWeight.SemiBold)
        // This 2dp spacer sits between two 10dp gaps from spacedBy, so the headline and the first
        // item end up 22dp apart.
        Spacer(Modifier.padding(top = 2.dp))
        release.items.forEach { item ->
            val color = when (item.kind) {
                WhatsNew.Kind.NEW -> LZ.accent
                WhatsNew.Kind.BETTER -> LZ.ice
                WhatsNew.Kind.FIXED -> LZ.muted
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(LZ.lift)
                    .padding(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The fixed 58dp label width starts every item's text at the same indent, whatever
                // the tag length.
                LzLabel(item.kind.tag, color = color, size = 11, modifier = Modifier.width(58.dp))
                LzText(item.line, size = 14)
            }
        }
        // The clip when there is one: open it, or share its link as plain text.
        if (release.video != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1f on both buttons splits the row's width evenly between them.
                LzButton("WATCH ↗", Modifier.weight(1f)) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.video)))
                }
                LzButton("SHARE", Modifier.weight(1f)) {
                    // Wrapping the send intent in a chooser with a null title shows the app picker
                    // each time rather than going straight to a default handler.
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, release.video)
                    }, null))
                }
            }
        }
    }
}
