/*
 * Drives the app's remote control by two routes and checks that it is gated by the REMOTE CONTROL
 * switch. The first route is an ordered CONTROL broadcast whose result data carries a JSON answer.
 * The second is OSC over UDP on loopback. Both tests run on the LiteApp taken from the rule's
 * activity. They load a take through TakeStore and the engine when pads are needed. Unconfirmed
 * destructive calls must come back asking for a confirm and leave the engine untouched. After each
 * test the OSC listener is stopped.
 */
package app.norrevik.choppa.lite.control

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norrevik.choppa.lite.LiteApp
import app.norrevik.choppa.lite.MainActivity
import app.norrevik.choppa.lite.engine.TakeStore
import app.norrevik.kit.control.Osc
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RemoteControlTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Read through the rule on every use, so it always names the application of the current test's
     * activity.
     */
    private val app get() = rule.activity.application as LiteApp
    private val looper get() = shadowOf(Looper.getMainLooper())

    @After fun close() = app.osc.stop()

    /**
     * Sends fn, plus args as a JSON string when given, to the app's own package. A final receiver
     * copies resultData into answer. idle() runs the app's receiver and then the final one on the
     * main looper. answer!! throws if nothing set a result, and that fails the test.
     */
    private fun am(fn: String, args: String? = null): JSONObject {
        var answer: String? = null
        val intent = Intent("app.norrevik.choppa.lite.CONTROL").setPackage(app.packageName).putExtra("fn", fn)
        if (args != null) intent.putExtra("args", args)
        app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { answer = resultData }
        }, null, 0, null, null)
        looper.idle()
        return JSONObject(answer!!)
    }

    /** A bank on the pads, as the library would load it. */
    private fun loadBank() {
        // 24,000 frames holding a 40-frame click every 1,500 frames, which makes 16 clicks. The
        // take is saved under a fresh id and then picked, so the engine gets a bank without
        // recording.
        val id = TakeStore.newId()
        TakeStore.save(app, id, "TAKE 1", 1L, FloatArray(24_000) { if (it % 1500 < 40) 0.8f else 0f }, null)
        app.engine.pickTake(id)
        assertTrue(app.engine.hasBank)
    }

    @Test fun broadcastIsGatedAndHoldsDestructiveCallsForConfirm() {
        // With the switch off, every call answers with an error, and nothing runs.
        assertTrue(am("state").getString("error").startsWith("REMOTE CONTROL is off"))
        app.remoteControl(true)
        assertTrue(am("state").getJSONObject("result").getBoolean("remote"))
        assertTrue(am("nope").getString("error").contains("call describe"))
        // An unconfirmed record only asks for a confirm; the next line proves that neither capture
        // nor work has started.
        assertTrue(am("record").getBoolean("needs_confirm"))
        assertFalse(app.engine.working || app.engine.recording)
        // The grant is needed so that the confirmed record can actually start capture.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(am("record", """{"confirm":true}""").getBoolean("ok"))
        assertTrue(app.engine.working || app.engine.recording)
        app.engine.background()
        app.engine.foreground()
        loadBank()
        // The pad number is taken as the engine's zero-based index: pad 3 selects 3.
        am("pad", """{"pad":3}""")
        assertEquals(3, app.engine.selected)
        am("remote.off")
        // Once remote.off has gone through, calls are refused again, so stop no longer answers ok.
        assertFalse(am("stop").getBoolean("ok"))
    }

    @Test fun oscAnswersOnlyWhileSwitchedOnAndRoutesAliases() {
        loadBank()
        // Bound to the fixed port 9129. The 20 ms timeout, tried 50 times in ask, caps each wait
        // for an answer.
        val client = DatagramSocket(9129).apply { soTimeout = 20 }
        var pushed = false
        // Sends one message under the app's address prefix to port 9128. Up to 50 times it then
        // advances the main looper 10 ms and tries to receive. Messages ending in /state only set
        // pushed. The first other message is the answer, and null means none came.
        fun ask(address: String, vararg args: Any?): Osc.Message? {
            val bytes = Osc.encode(Osc.Message("/norrevik/choppa-lite/$address", args.toList()))
            client.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), 9128))
            val buf = ByteArray(65_536)
            repeat(50) {
                looper.idleFor(Duration.ofMillis(10))
                val p = DatagramPacket(buf, buf.size)
                try { client.receive(p) } catch (_: SocketTimeoutException) { return@repeat }
                // One packet can decode to several messages, so state pushes and the answer are
                // told apart by address.
                val (state, other) = Osc.decode(p.data, p.length).partition { it.address.endsWith("/state") }
                if (state.isNotEmpty()) pushed = true
                other.firstOrNull()?.let { return it }
            }
            return null
        }
        client.use {
            // More than a second of looper time passes with the switch off, so a missing answer
            // here is not just too short a wait.
            looper.idleFor(Duration.ofMillis(1100))
            assertEquals(null, ask("ping"))
            app.remoteControl(true)
            looper.idleFor(Duration.ofMillis(1100))
            // A ping answers with the version string as its first argument, and a state push has
            // arrived by now.
            assertEquals("0.2.0", ask("ping")!!.args[0])
            assertTrue(pushed)
            // Answers put the function name first and the result as a string second, here the
            // library listing with the saved take.
            assertTrue((ask("library.list")!!.args[1] as String).contains("TAKE 1"))
            // The alias choppa/pad/3/trigger answers as pad and selects index 3.
            assertEquals("pad", ask("choppa/pad/3/trigger")!!.args[0])
            assertEquals(3, app.engine.selected)
            // `*` stands for one part only: a longer address is a direct call, to no function.
            assertTrue((ask("choppa/pad/3/4/trigger")!!.args[1] as String).contains("unknown function"))
            // Plain record still holds for a confirm over OSC, as it does by broadcast.
            assertTrue((ask("record")!!.args[1] as String).contains("needs_confirm"))
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // The transport/record alias answers as record and starts the engine with no confirm
            // argument.
            assertEquals("record", ask("transport/record")!!.args[0])
            assertTrue(app.engine.working || app.engine.recording)
            app.engine.background()
        }
    }
}
