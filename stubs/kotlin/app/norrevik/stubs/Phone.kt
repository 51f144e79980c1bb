// A stand-in for the phone — its hand, its system dialogs, USB and network peers — that runs the
// real app under Robolectric from a script. MainActivity and LiteApp start from the manifest as
// on a phone; this class only does what the person and the system would: it touches the screen
// through Compose's semantics by the labels the screen gives, answers the microphone dialog and
// the file picker, plugs the FM-1 stand-in, serves a station, sends the control broadcast, and
// lets time pass. Run it with the README's start command: mvn -q test -Pphone -Dscript=FILE.
package app.norrevik.stubs

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norrevik.choppa.lite.MainActivity
import app.norrevik.stubs.fm1.Fm1Device
import app.norrevik.stubs.media.StationServer
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class Phone {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val activity: MainActivity get() = rule.activity
    private val context: Context get() = activity.applicationContext
    private var denials = 0
    // The last station served: a script writes $STATION where a person would type its address.
    private var station = ""

    @Test fun run() {
        val name = System.getProperty("script")
            ?: fail("no script: start with mvn -q test -Pphone -Dscript=FILE")
        val file = File(name)
        if (!file.isFile) fail("no script file ${file.absolutePath}")
        // LzWorkBar and LzDiamond animate forever, so Compose's clock never idles by itself; it
        // follows the wall clock instead, like the main looper (see pass()).
        rule.mainClock.autoAdvance = false
        pass(SETTLE)
        say("the app is up: ${activity.javaClass.simpleName} in ${context.javaClass.simpleName}")
        for (raw in file.readLines()) {
            val line = raw.trim().replace("\$STATION", station)
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val verb = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            command(verb, rest)
            pass(SETTLE)
        }
        say("end of ${file.path}")
    }

    private fun command(verb: String, rest: String) {
        when (verb) {
            "tap" -> { find(rest).performClick(); say("tapped $rest") }
            "doubletap" -> { find(rest).performTouchInput { doubleClick() }; say("double-tapped $rest") }
            "drag" -> drag(rest)
            "type" -> type(rest)
            "mic" -> mic(rest)
            "pick" -> pick(rest)
            "plug" -> { need(rest == "fm1", "plug fm1"); Fm1Device.plug(context); say("FM-1 plugged in") }
            "unplug" -> { need(rest == "fm1", "unplug fm1"); Fm1Device.unplug(); say("FM-1 unplugged") }
            "fm1" -> say(Fm1Device.describe())
            "station" -> station(rest)
            "am" -> am(rest)
            "stop" -> { rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED); say("the app left the screen") }
            "start" -> { rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED); say("the app is back") }
            "print" -> say(texts().joinToString(" | "))
            "shot" -> shot(rest)
            "wait" -> { val ms = rest.toLongOrNull() ?: fail("wait MS"); pass(ms); say("waited $ms ms") }
            else -> fail("unknown command '$verb'")
        }
    }

    /** The node a finger would touch for [label]: content description or text, exact first. */
    private fun find(label: String): SemanticsNodeInteraction {
        need(label.isNotEmpty(), "a label")
        for (substring in listOf(false, true)) {
            val matcher = hasContentDescription(label, substring) or hasText(label, substring)
            if (rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()) {
                val node = rule.onAllNodes(matcher, useUnmergedTree = true)[0]
                // A person scrolls a label below the fold into view before touching it. The scroll
                // needs Compose's clock to run (nothing endless is animating on a scrolled page).
                // A node scrolled wholly out of sight has empty bounds.
                val screen = rule.onRoot().fetchSemanticsNode().boundsInRoot
                val bounds = node.fetchSemanticsNode().boundsInRoot
                if (bounds.isEmpty || !screen.contains(bounds.center)) {
                    rule.mainClock.autoAdvance = true
                    try { node.performScrollTo() } catch (_: AssertionError) {} finally { rule.mainClock.autoAdvance = false }
                }
                return node
            }
        }
        fail("no '$label' on screen; labels: ${labels().joinToString(" | ")}")
    }

    /** `drag LABEL DX DY [at FX FY]`: the finger goes down at the node's centre, or at FX, FY (fractions
     * of its width and height, e.g. `at 0 0.5` for a marker on its left edge), then moves. */
    private fun drag(rest: String) {
        val at = Regex("^(.*\\S)\\s+at\\s+([\\d.]+)\\s+([\\d.]+)$").find(rest)?.groupValues
        val fx = at?.get(2)?.toFloatOrNull() ?: 0.5f
        val fy = at?.get(3)?.toFloatOrNull() ?: 0.5f
        val words = (at?.get(1) ?: rest).split(Regex("\\s+"))
        val dy = words.lastOrNull()?.toFloatOrNull()
        val dx = words.getOrNull(words.size - 2)?.toFloatOrNull()
        need(words.size >= 3 && dx != null && dy != null, "drag LABEL DX DY [at FX FY]")
        val label = words.dropLast(2).joinToString(" ")
        find(label).performTouchInput {
            // Like a finger: down, moved in small steps, then lifted.
            val step = Offset(dx!!.dp.toPx() / DRAG_STEPS, dy!!.dp.toPx() / DRAG_STEPS)
            down(Offset((width * fx).coerceIn(0f, width - 1f), (height * fy).coerceIn(0f, height - 1f)))
            repeat(DRAG_STEPS) { moveBy(step) }
            up()
        }
        say("dragged $label by $dx, $dy dp" + if (at != null) " from $fx, $fy of it" else "")
    }

    private fun type(text: String) {
        val fields = rule.onAllNodes(hasSetTextAction(), useUnmergedTree = true).fetchSemanticsNodes()
        need(fields.size == 1, "one text field on screen (there are ${fields.size})")
        rule.onNode(hasSetTextAction(), useUnmergedTree = true).performTextInput(text)
        say("typed '$text'")
    }

    /** The system's permission dialog, which MainActivity's microphone request opened: the
     * permission is granted or denied and the dialog's answer goes back to the activity as
     * Android's permission controller returns it (the activity hands it on to the launcher). */
    private fun mic(answer: String) {
        need(answer == "allow" || answer == "deny", "mic allow|deny")
        val next = shadowOf(activity).nextStartedActivityForResult ?: fail("no microphone request is waiting")
        val names = next.intent.getStringArrayExtra(NAMES)
        need(next.intent.action == REQUEST && names != null && Manifest.permission.RECORD_AUDIO in names,
            "a microphone request (the app opened ${next.intent})")
        val allow = answer == "allow"
        val app = shadowOf(activity.application)
        if (allow) app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        else app.denyPermissions(Manifest.permission.RECORD_AUDIO)
        // As on Android 11+: after a first denial the app may ask again (the rationale shows);
        // after a second the dialog no longer comes back.
        if (!allow) denials++
        shadowOf(activity.packageManager)
            .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, !allow && denials == 1)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val back = Intent().putExtra(NAMES, names).putExtra(RESULTS, IntArray(names!!.size) { result })
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, back)
        say(if (allow) "microphone allowed" else "microphone denied")
    }

    /** The system's file picker, answering IMPORT's GetContent with [path]. */
    private fun pick(path: String) {
        val file = File(path)
        need(file.isFile, "an existing file (no ${file.absolutePath})")
        val next = shadowOf(activity).nextStartedActivityForResult ?: fail("no file picker is open")
        need(next.intent.action == Intent.ACTION_GET_CONTENT, "a file picker (the app opened ${next.intent})")
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        say("picked ${Uri.fromFile(file)}")
    }

    private fun station(path: String) {
        val file = File(path)
        need(file.isFile, "an existing WAV file (no ${file.absolutePath})")
        station = StationServer(file).start()
        say("station on the air at $station")
    }

    /** `am broadcast` with an ordered control broadcast, as a script on the phone would send. */
    private fun am(rest: String) {
        val fn = rest.substringBefore(' ')
        need(fn.isNotEmpty(), "am FN [JSON]")
        val args = rest.substringAfter(' ', "").trim()
        val intent = Intent(CONTROL).setPackage(context.packageName).putExtra("fn", fn)
        if (args.isNotEmpty()) intent.putExtra("args", args)
        var answer: String? = null
        var done = false
        val back = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { answer = resultData; done = true }
        }
        context.sendOrderedBroadcast(intent, null, back, null, 0, null, null)
        val end = System.currentTimeMillis() + AM_WAIT
        while (!done && System.currentTimeMillis() < end) pass(10)
        need(done, "an answer to the broadcast within $AM_WAIT ms")
        say(answer ?: "(no result data)")
    }

    /** A PNG of the window as the screen shows it. */
    private fun shot(path: String) {
        need(path.endsWith(".png"), "shot FILE.png")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(path)
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("wrote ${file.path} (${bitmap.width}x${bitmap.height})")
    }

    private fun nodes(): List<SemanticsNode> =
        rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()

    // What a node shows: its text, or what was typed into it.
    private fun SemanticsNode.text(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun texts(): List<String> = nodes().flatMap { it.text() }

    private fun labels(): List<String> = nodes().flatMap {
        it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + it.text()
    }.distinct()

    /**
     * Lets [ms] of real time pass: the main looper's clock and Compose's frame clock follow the
     * wall clock, so delayed posts, delay() on Dispatchers.Main, effects and animations run as
     * they would on the phone, and threads outside (audio, radio, OSC) keep their own pace.
     */
    private fun pass(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + ms * 1_000_000
        var last = System.nanoTime()
        while (true) {
            val now = System.nanoTime()
            val step = (now - last) / 1_000_000
            if (step > 0) {
                looper.idleFor(Duration.ofMillis(step))
                rule.mainClock.advanceTimeBy(step)
                last += step * 1_000_000
            }
            looper.idle()
            if (now >= end) break
            Thread.sleep(TICK)
        }
        rule.waitForIdle()
    }

    private fun say(what: String) = println("  $what")

    private fun need(ok: Boolean, what: String) { if (!ok) fail("expected $what") }

    private fun fail(why: String): Nothing = throw AssertionError("phone: $why")

    private companion object {
        const val CONTROL = "app.norrevik.choppa.lite.CONTROL"
        // The permission controller's request and answer (PackageManager's hidden names).
        const val REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS"
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
        const val SETTLE = 300L
        const val TICK = 15L
        const val AM_WAIT = 10_000L
        const val DRAG_STEPS = 12
    }
}
