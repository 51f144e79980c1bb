/*
 * Holds Choppa Lite's release notes as one fixed list of releases, each with a version, a date
 * label, a headline and a list of items tagged NEW or BETTER. LiteApp hands this list, along with
 * its preferences and the version literal "0.2.0", to WhatsNewStore.
 */
package app.norrevik.choppa.lite

import app.norrevik.kit.WhatsNew

/**
 * What's new in Choppa Lite — newest first.
 */
object LiteReleases {
    /**
     * The head entry's version, 0.2.0, matches the literal LiteApp passes separately to
     * WhatsNewStore and OscCarrier. Adding a release at the head does not update those literals,
     * so they must be changed by hand to keep the current version and the newest notes in step.
     */
    val all: List<WhatsNew.Release> = listOf(
        WhatsNew.Release(
            "0.2.0",
            "OCT 2026",
            "a library, stations, and a window on every chop",
            listOf(
                WhatsNew.Item(WhatsNew.Kind.NEW, "a LIBRARY: every take is kept — load one, start a new one, import a file"),
                WhatsNew.Item(WhatsNew.Kind.NEW, "STATIONS: record from a radio station instead of the microphone — six built in, add your own"),
                WhatsNew.Item(WhatsNew.Kind.NEW, "the chop window: START and END markers on the take, and each chop's IN, OUT, pitch, LOOP and REV"),
                WhatsNew.Item(WhatsNew.Kind.NEW, "a take is normalized as it lands, so a quiet recording plays loud; AUTO finds the chops again"),
                WhatsNew.Item(WhatsNew.Kind.BETTER, "SEND TO FM-1 sends each chop the way it plays here — its pitch and its direction"),
            ),
        ),
        WhatsNew.Release(
            "0.1.0",
            "OCT 2026",
            "choppa lite, on android",
            listOf(
                WhatsNew.Item(WhatsNew.Kind.NEW, "one bank, sixteen pads: REC up to 12 seconds and it lands on the pads already chopped"),
                WhatsNew.Item(WhatsNew.Kind.NEW, "SEND TO FM-1 — your pads onto an M-VAVE FM-1's keys over a USB cable, with a preview of exactly what it will play"),
                WhatsNew.Item(WhatsNew.Kind.NEW, "your bank is saved on this phone and comes back when you do"),
                WhatsNew.Item(WhatsNew.Kind.NEW, "REMOTE CONTROL in the menu: a script, a controller or an agent can call everything Lite does, on the phone or over Wi-Fi on the Brightreel OSC port"),
            ),
        ),
    )
}
