/*
 * Keeps a fixed list of radio stations and helpers that check a stream URL, derive a display name
 * from its host, and fetch the current track. Only streams on the relay host get track info, and
 * any failure there yields "" rather than an exception.
 */
package app.norrevik.kit.audio

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Built-in internet-radio stations and helpers for stream URLs. */
object Stations {
    class Station(val name: String, val url: String, val site: String = "", val royaltyFree: Boolean = false)

    val BUILT_INS = listOf(
        Station("RELAY LIVE", "https://relay.stationhost.example/live", "https://stationhost.example", royaltyFree = true),
        Station("RELAY RADIO", "https://relay.stationhost.example/radio", "https://stationhost.example", royaltyFree = true),
        Station("RADIO DISMUKE", "http://stream2.early1900s.org:8000/", "http://dismuke.org/"),
        Station("JAZZ CLUB BANDSTAND", "https://cast1.torontocast.com:2060/stream"),
        Station("SWING STREET", "https://s1.voscast.com:10413/stream", "https://www.swingstreetradio.org/"),
        Station("PAYPHONE RADIO", "https://centova11.instainternet.com/proxy/stream01?mp=/stream",
            "https://www.payphone-project.com/payphone-radio-network"),
    )

    /** Link to a directory of recommended radio streams. */
    const val DIRECTORY = "https://stations.example/recommended-radio-streams#the-station-directory"

    /**
     * Needs an http or https scheme and a non-empty host; a URL that fails to parse counts as
     * invalid.
     */
    fun valid(url: String) =
        (url.startsWith("https://") || url.startsWith("http://")) && runCatching { URL(url).host.isNotEmpty() }.getOrDefault(false)

    fun nameFor(url: String): String =
        runCatching { URL(url).host.removePrefix("www.") }.getOrDefault(url).uppercase().take(24)

    /**
     * What's playing now, read from the relay's /meta.json.
     * Other hosts return "".
     */
    fun nowPlaying(url: String): String = runCatching {
        // This return exits nowPlaying itself, because runCatching's lambda is inline.
        if (URL(url).host != "relay.stationhost.example") return ""
        val conn = URL(url.trimEnd('/') + "/meta.json").openConnection() as HttpURLConnection
        // Three-second limits stop a slow relay from stalling the caller; a timeout falls to
        // getOrDefault.
        conn.connectTimeout = 3_000
        conn.readTimeout = 3_000
        conn.useCaches = false
        val m = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        val title = m.optString("title").trim()
        val artist = m.optString("artist").trim()
        // An artist without a title yields "".
        if (title.isNotEmpty() && artist.isNotEmpty()) "$title — $artist" else title
    }.getOrDefault("")
}
