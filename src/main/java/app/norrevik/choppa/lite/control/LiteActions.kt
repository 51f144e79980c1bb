/*
 * Exposes the lite app's engine and FM-1 sender to remote callers as a table of named actions,
 * each taking a JSONObject of arguments. Each Action pairs an id, a description, a parameter hint
 * and a destructive flag with a lambda that checks its preconditions and calls into LiteEngine or
 * app.fm1. `run` finds the action in a map built from that list, holds back destructive calls from
 * outside unless they carry confirm, and wraps the lambda's result or thrown error in a reply.
 * `describe` and `state` build JSON from the same list and from live engine fields, and `fm1State`
 * turns the FM-1 send phase into a name and a detail string.
 */
package app.norrevik.choppa.lite.control

import app.norrevik.choppa.lite.LiteApp
import app.norrevik.choppa.lite.engine.LiteEngine
import app.norrevik.kit.audio.Stations
import app.norrevik.kit.control.OscCarrier
import app.norrevik.kit.fm1.Fm1Send
import org.json.JSONArray
import org.json.JSONObject

/**
 * The remote-control surface of Choppa Lite: one list of named functions.
 * The destructive ones ask for their own `confirm` when the call comes from
 * outside the app.
 */
class LiteActions(private val app: LiteApp) {
    /**
     * A computed getter, so each action reads app.engine at the moment it runs rather than keeping
     * an engine captured at construction.
     */
    private val e: LiteEngine get() = app.engine

    /** What an action remembers: its address, what it does, what it takes, and
     *  whether asking costs a confirmation. */
    class Action(
        val id: String,
        val does: String,
        val params: String = "",
        val destructive: Boolean = false,
        val run: (JSONObject) -> Any?,
    )

    /**
     * The order here is the order `describe` lists the functions in.
     */
    val all = listOf(
        // ---- the machine itself ----
        Action("describe", "List every function Choppa Lite has, with its parameters.")
            { describe() },
        Action("state", "Read everything: the bank, the take in progress, what is playing, the FM-1 panel.")
            { state() },

        // ---- record and play ----
        Action("record", "Start a take (up to 12 seconds). When it finishes it REPLACES the bank; a short or silent one keeps it.",
            destructive = true) {
            // These checks throw IllegalStateException, and `run` catches it and sends back the
            // message as the error, so a refused start never reaches e.record().
            check(!e.recording) { "already recording — call finish" }
            check(!e.working) { "busy" }
            e.record()
        },
        Action("finish", "Finish the take now; it is chopped and lands on the pads.") {
            check(e.recording) { "nothing is recording" }
            // The same e.record() call that starts a take ends it; the check above makes sure this
            // action only reaches it while a take is running.
            e.record()
        },
        Action("pad", "Play a chop, as a tap on its pad would.", "pad: 0-15") {
            check(e.hasBank) { "no bank yet — record a sound" }
            // Out-of-range pads are clamped rather than refused: pad 20 plays pad 15 and -1 plays
            // pad 0. A missing "pad" key makes getInt throw, which comes back as an error.
            e.hit(it.getInt("pad").coerceIn(0, 15))
        },
        Action("stop", "Stop everything that is playing.") { e.stop() },

        // ---- the library: each take as it was left ----
        Action("library.list", "Every take on this phone, newest first.") {
            // The takes are refreshed before e.takes is read, so the list is built after that
            // refresh. Seconds are frames divided by RATE, so a take of 3 × RATE frames reports
            // 3.0.
            e.refreshTakes()
            JSONArray().also { arr ->
                e.takes.forEach { meta ->
                    arr.put(JSONObject().put("id", meta.id).put("name", meta.name)
                        .put("seconds", meta.frames.toDouble() / LiteEngine.RATE)
                        .put("created", meta.created))
                }
            }
        },
        Action("library.pick", "Load a take onto the pads, the way it was left.", "id: string") {
            e.pickTake(it.getString("id"))
        },
        Action("library.new", "Start a new, empty take. The one on the pads stays in the library.") {
            e.newTake()
        },
        Action("library.delete", "Delete a take: its sound and its settings. No way back.", "id: string",
            destructive = true) {
            e.deleteTake(it.getString("id"))
        },

        // ---- the stations REC records from ----
        Action("station.list", "The stations REC can record from: the built-ins and the ones added.") {
            JSONArray().also { arr ->
                Stations.BUILT_INS.forEach { st ->
                    arr.put(JSONObject().put("name", st.name).put("url", st.url)
                        .put("built_in", true).put("royalty_free", st.royaltyFree))
                }
                // Added stations are (name, url) pairs and carry no royalty_free field, unlike the
                // built-ins.
                e.userStations.forEach { (name, url) ->
                    arr.put(JSONObject().put("name", name).put("url", url).put("built_in", false))
                }
            }
        },
        Action("station.select",
            "Pick what REC records: a station's address, or an empty string for the microphone. A station plays while picked.",
            "url: string") {
            // optString returns "" when "url" is absent, so a call with no url is treated like an
            // explicit empty string.
            val url = it.optString("url")
            val builtIn = Stations.BUILT_INS.firstOrNull { st -> st.url == url }
            // The name is looked up in order: a built-in's name, then an added station's name,
            // then "" for an empty url, and otherwise Stations.nameFor(url).
            val name = builtIn?.name
                ?: e.userStations.firstOrNull { (_, u) -> u == url }?.first
                ?: if (url.isEmpty()) "" else Stations.nameFor(url)
            e.selectStation(url, name)
        },
        Action("station.add", "Add a station by its audio address and pick it.",
            "url: string, name?: string") {
            // getString throws when "url" is missing, so both the check and the add need the key
            // to be present.
            check(Stations.valid(it.getString("url"))) { "that isn't an http(s) address" }
            e.addStation(it.getString("url"), it.optString("name"))
        },
        Action("station.remove", "Remove a station you added.", "url: string") {
            e.removeStation(it.getString("url"))
        },

        // ---- chopping: the take's marks, and each chop's own ----
        Action("window", "Move the take's START and / or END marker (seconds). The sixteen chops keep their shares and scale with it.",
            "start_s?: number, end_s?: number") {
            check(e.hasBank) { "no bank yet — record a sound" }
            // Seconds become frames by multiplying by RATE and truncating with toInt. A key that
            // is absent passes null, leaving that marker to setWindow.
            e.setWindow(
                if (it.has("start_s")) (it.getDouble("start_s") * LiteEngine.RATE).toInt() else null,
                if (it.has("end_s")) (it.getDouble("end_s") * LiteEngine.RATE).toInt() else null)
            // Every action that moves marks, edges or pitches here calls saveWindow after its
            // change.
            e.saveWindow()
        },
        Action("chop.select", "Put a chop in the chop window.", "pad: 0-15") {
            // Unlike the edge and window actions, this one does not check hasBank before it sets
            // the selection.
            e.selected = it.getInt("pad").coerceIn(0, 15)
        },
        Action("chop.edge", "Move a chop's IN or OUT (seconds). A chop's OUT is the next chop's IN.",
            "pad: 0-15, in_s?: number, out_s?: number") {
            check(e.hasBank) { "no bank yet — record a sound" }
            val pad = it.getInt("pad").coerceIn(0, 15)
            // Pad p's IN is edge p and its OUT is edge p + 1, so pad 15's OUT writes edge 16. When
            // both keys are given, IN is applied first.
            if (it.has("in_s")) e.setEdge(pad, (it.getDouble("in_s") * LiteEngine.RATE).toInt())
            if (it.has("out_s")) e.setEdge(pad + 1, (it.getDouble("out_s") * LiteEngine.RATE).toInt())
            e.saveWindow()
        },
        Action("chop.pitch", "A chop's pitch, in semitones.", "pad: 0-15, semitones: -24..24") {
            // The semitones value goes to setPitch unclamped; only the pad index is clamped here.
            e.setPitch(it.getInt("pad").coerceIn(0, 15), it.getInt("semitones"))
            e.saveWindow()
        },
        Action("chop.loop", "Step a chop's loop: once, loop, back and forth.", "pad: 0-15") {
            e.cycleLoop(it.getInt("pad").coerceIn(0, 15))
        },
        Action("chop.reverse", "Flip a chop's direction.", "pad: 0-15") {
            e.toggleReverse(it.getInt("pad").coerceIn(0, 15))
        },
        Action("auto", "Find the sixteen chops again inside the window. Hand-set edges, loops, directions and pitches start over.",
            destructive = true) { e.autoChop() },

        // ---- SEND TO FM-1 ----
        Action("fm1.status", "Read SEND TO FM-1: whether an FM-1 is plugged in, the fidelity, slot and track, and what the last send did.") {
            // The device is re-read before the panel is built, so "device" shows the state at this
            // moment.
            app.fm1.refreshDevice()
            fm1State()
        },
        Action("fm1.set", "Set SEND TO FM-1: fidelity 0-5 (44K 32K 22K 16K 11K 8K), slot 0-1 (USR1 USR2), track 0-3.",
            "fidelity?: 0-5, slot?: 0-1, track?: 0-3") {
            // Each setting is optional and applied on its own, and the reply is the panel after
            // all of them.
            if (it.has("fidelity")) app.fm1.pickFidelity(it.getInt("fidelity"))
            if (it.has("slot")) app.fm1.pickSlot(it.getInt("slot"))
            if (it.has("track")) app.fm1.pickTrack(it.getInt("track"))
            fm1State()
        },
        Action("fm1.send", "Send the bank to the FM-1 over USB. Overwrites the chosen user slot and that track's sound on the device.",
            destructive = true) {
            check(e.hasBank) { "no bank yet — record a sound" }
            // prepare the bank, then send it once it is ready
            app.fm1.prepare(0, app.fm1Source()) { app.fm1.send() }
            fm1State()
        },

        // ---- remote control ----
        Action("remote.off", "Turn REMOTE CONTROL off. (Only a hand in the menu turns it on.)") {
            app.remoteControl(false)
        },
    )

    /**
     * associateBy keeps the last action for a repeated id, so ids in `all` need to be unique.
     */
    private val byId = all.associateBy { it.id }

    /**
     * Run one action by id and answer with `ok`, and the result or the error.
     * An unknown id answers with an error that points at `describe`.
     *
     * `external` marks calls from outside the app: a destructive action
     * without `confirm:true` does not run — it is refused WITH the action and
     * what it would do, so the caller can ask the user first.
     */
    fun run(id: String, args: JSONObject = JSONObject(), external: Boolean = false): JSONObject {
        // Lookup is an exact string match against the ids in `all`.
        val action = byId[id]
        if (action == null) {
            return JSONObject().put("ok", false).put("error", "unknown function '$id' — call describe")
        }
        // The confirm gate applies only when external is true; calls from inside the app run
        // destructive actions without it. A missing confirm counts as false.
        if (external && action.destructive && !args.optBoolean("confirm", false)) {
            return JSONObject().put("ok", false).put("needs_confirm", true)
                .put("error", "'$id' is destructive: ${action.does} Send confirm=true to go ahead.")
        }
        return try {
            // Only JSONObject or JSONArray results are added under "result". Anything else, such
            // as a Unit or Boolean the engine hands back, is dropped, and the reply is then just
            // ok and function.
            val result = action.run(args)
            JSONObject().put("ok", true).put("function", id).apply {
                when (result) {
                    is JSONObject -> put("result", result)
                    is JSONArray -> put("result", result)
                    else -> {}
                }
            }
        } catch (t: Throwable) {
            // Throwable is caught, so any failure in an action becomes an ok:false reply. A
            // message-less exception reports its class name, for example "NullPointerException".
            JSONObject().put("ok", false).put("function", id)
                .put("error", t.message ?: t.javaClass.simpleName)
        }
    }

    /** Self-describing: what exists, what it takes, what it does. */
    fun describe(): JSONObject = JSONObject()
        .put("app", "choppa-lite")
        .put("what", "The little Choppa: one bank, sixteen pads. Record up to 12 seconds, it lands chopped on the pads; send the bank to an M-VAVE FM-1 over USB.")
        .put("osc", JSONObject().put("port", OscCarrier.PORT_CHOPPA_LITE).put("prefix", "/norrevik/choppa-lite"))
        .put("functions", JSONArray().also { arr ->
            all.forEach { a ->
                arr.put(JSONObject().put("id", a.id).put("does", a.does)
                    .put("params", a.params).put("destructive", a.destructive))
            }
        })

    /** The FM-1 panel as one object. */
    private fun fm1State(): JSONObject {
        val f = app.fm1
        // The phase is read once into a local, so both `when` blocks see the same value and Kotlin
        // can smart-cast it to reach done, total, what and why.
        val phase = f.phase
        val name = when (phase) {
            is Fm1Send.Phase.Idle -> "idle"
            is Fm1Send.Phase.Preparing -> "preparing"
            is Fm1Send.Phase.Ready -> "ready"
            is Fm1Send.Phase.Empty -> "empty"
            is Fm1Send.Phase.TooLong -> "too_long"
            is Fm1Send.Phase.Sending -> "sending"
            is Fm1Send.Phase.Pointing -> "pointing"
            is Fm1Send.Phase.Done -> "done"
            is Fm1Send.Phase.Failed -> "failed"
        }
        // Only Sending, Done and Failed carry detail. Sending reads like "3 / 10"; every other
        // phase gives "".
        val detail = when (phase) {
            is Fm1Send.Phase.Sending -> "${phase.done} / ${phase.total}"
            is Fm1Send.Phase.Done -> phase.what
            is Fm1Send.Phase.Failed -> phase.why
            else -> ""
        }
        // In org.json, put with a null value removes the key, so a missing device is written as
        // JSONObject.NULL to keep "device" in the reply as null.
        return JSONObject()
            .put("device", f.deviceName ?: JSONObject.NULL)
            .put("fidelity", f.fidelity).put("used_fidelity", f.usedFidelity)
            .put("slot", f.slot).put("track", f.track)
            .put("phase", name).put("detail", detail)
    }

    /** The live state snapshot: the bank, the take, the station, the chops,
     *  what is playing, and the FM-1 panel. */
    fun state() = JSONObject()
        .put("bank", e.hasBank)
        .put("recording", e.recording)
        .put("working", e.working)
        .put("seconds", e.seconds)
        .put("message", e.message)
        .put("remote", app.remote)
        .put("chops_s", JSONArray().also { a ->
            if (e.hasBank) e.edges.forEach { a.put(it.toDouble() / LiteEngine.RATE) }
        })
        .put("take", JSONObject().put("id", e.takeId).put("name", e.takeName))
        .put("takes", e.takes.size)
        .put("station", JSONObject()
            .put("url", e.station).put("name", e.stationName)
            .put("status", e.stationStatus).put("now_playing", e.nowPlaying))
        .put("window_s", JSONArray()
            .put(e.windowLo.toDouble() / LiteEngine.RATE)
            .put(e.windowHi.toDouble() / LiteEngine.RATE))
        .put("take_s", e.frames.toDouble() / LiteEngine.RATE)
        .put("selected", e.selected)
        .put("pitches", JSONArray().also { a -> e.pitches.forEach { a.put(it) } })
        .put("loops", JSONArray().also { a -> e.loops.forEach { a.put(it) } })
        .put("reversed", JSONArray().also { a -> e.reversed.forEach { a.put(it) } })
        .put("playing", JSONArray().also { a -> e.active.sorted().forEach { a.put(it) } })
        .put("fm1", fm1State())
}
