/*
 * Runs a UDP OSC endpoint whose socket is open only while the gate predicate holds, polled once a
 * second on the main thread. A reader thread records each sender as a peer, decodes its packets
 * and posts every message to the main thread, where it is matched to a built-in, a generic call or
 * an alias and answered through ControlTarget.call. All outgoing datagrams go through one daemon
 * executor. While open, each tick pushes the state result to recent peers and the broadcast
 * address on port + 1 when it changes, and every thirtieth tick sends an announce to
 * DISCOVERY_PORT.
 */
package app.norrevik.kit.control

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The OSC carrier. One instance per (product, port).
 *
 * - listening <=> the gate holds.
 * - <prefix>/<fn> (json args) -> ControlTarget.call -> reply with the result.
 * - Built-ins: /ping -> /pong; /state -> forced state push on next tick.
 * - Aliases translate addresses to `fn` calls (see [OscAlias]).
 * - Push is change-only on the `state` call result; plus `state` + `event` messages.
 * - Discovery: /announce broadcast every ~30s while listening.
 */
class OscCarrier(
  context: Context,
  val product: String,
  val port: Int,
  private val version: String,
  private val gate: () -> Boolean,
  private val target: ControlTarget,
  private val aliases: List<OscAlias> = emptyList(),
) {

  companion object {
    const val DISCOVERY_PORT = 9099
    const val PORT_CHOPPA = 9108
    const val PORT_TIDE = 9124
    const val PORT_WAKE = 9120
    const val PORT_CHOPPA_LITE = 9128
    private const val PEER_TTL_MS = 120_000L
  }

  /**
   * Follows the socket, not the gate, so it reflects the last tick's decision.
   */
  val listening: Boolean get() = socket != null
  private val tag = "$product"
  private val appContext = context.applicationContext
  private val main = Handler(Looper.getMainLooper())
  /**
   * A single worker keeps sends off the main thread and in submission order.
   */
  private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "$product").apply { isDaemon = true } }
  /**
   * Maps sender address to last-seen millis; the reader thread writes it and the io thread prunes
   * and reads it.
   */
  private val peers = ConcurrentHashMap<InetAddress, Long>()
  /**
   * Volatile because the main thread sets and clears it while the reader and io threads read it.
   */
  @Volatile private var socket: DatagramSocket? = null
  private var started = false
  private var ticks = 0L
  private var reader: Thread? = null
  /**
   * Last pushed state string; null makes the next tick push even an unchanged state.
   */
  private var lastState: String? = null
  private val prefix = "/norrevik/" + product
  private val broadcast = InetAddress.getByName("")

  /** Begin polling the gate. Safe to call multiple times. */
  fun start() { if (started) return; started = true; main.post(tick) }

  /** Stop polling and close the socket. */
  fun stop() { started = false; main.removeCallbacks(tick); close() }

  /** Send an unsolicited event to the current peer set. No-op when not listening. */
  fun event(name: String, data: JSONObject? = null) {
    if (socket == null) return
    feedback(Osc.Message("$prefix/event", listOf(name, (data ?: JSONObject()).toString())))
  }

  private val tick = object : Runnable {
    override fun run() {
      // A throwing gate counts as closed.
      val on = runCatching { gate() }.getOrDefault(false)
      if (on && socket == null) open() else if (!on && socket != null) close()
      socket?.let {
        ticks++
        if (ticks % 30 == 1L) announce()
        // A failing call or a missing result object gives null, which pushes nothing and keeps
        // lastState.
        val state = runCatching { target.call("state", JSONObject()).optJSONObject("result")?.toString() }.getOrNull()
        if (state != null && state != lastState) { lastState = state; feedback(Osc.Message("$prefix/state", listOf(state))) }
      }
      if (started) main.postDelayed(this, 1_000)
    }
  }

  private fun open() {
    val s = try {
      DatagramSocket(null).apply { reuseAddress = true; broadcast = true; bind(InetSocketAddress(this@OscCarrier.port)) }
    } catch (e: Exception) { Log.w(tag, "port $port would not open: ${e.message}"); return }
    socket = s; lastState = null; ticks = 0
    reader = Thread({ readLoop(s) }, "$product").apply { isDaemon = true; start() }
    Log.i(tag, "listening on $port, feedback on ${port + 1}")
  }

  private fun close() {
    val s = socket ?: return
    // Cleared before closing so the reader's identity check fails; closing also unblocks receive
    // with a SocketException.
    socket = null
    runCatching { s.close() }
    reader = null
    peers.clear()
    Log.i(tag, "closed")
  }

  private fun readLoop(s: DatagramSocket) {
    val buf = ByteArray(4096)
    val packet = DatagramPacket(buf, buf.size)
    while (socket === s) {
      // SocketException ends the loop on close; other errors skip that datagram.
      try { s.receive(packet) } catch (e: SocketException) { return } catch (_: Exception) { continue }
      val from = packet.address
      val fromPort = packet.port
      // Any datagram refreshes its sender, even one outside the prefix.
      peers[from] = System.currentTimeMillis()
      Osc.decode(packet.data, packet.length).forEach { m ->
        main.post { reply(m)?.let { send(it, from, fromPort) } }
      }
    }
  }

  private fun reply(m: Osc.Message): Osc.Message? {
    // Messages outside the prefix get no reply.
    if (!m.address.startsWith("$prefix/")) return null
    return when (val suffix = m.address.removePrefix("$prefix/")) {
      "ping" -> Osc.Message("$prefix/pong", listOf(version))
      "state" -> { lastState = null; ack("state", JSONObject()) }
      "describe" -> ack("describe", JSONObject())
      else -> when {
        // With no matching alias, a JSON-object first string becomes the args (invalid JSON gives
        // {}), a float 0.5 gives {"value":0.5}, and an impulse or no argument gives {}.
        aliases.none { match(it, suffix) != null } -> {
          val fn = suffix.removePrefix("")
          val first = m.args.firstOrNull()
          val args = if (first is String && first.trimStart().startsWith("{"))
            runCatching { JSONObject(first) }.getOrDefault(JSONObject())
          else JSONObject().also { if (first != null && first !is Osc.Impulse) it.put("value", json(first)) }
          ack(fn, args)
        }
        else -> aliases.firstNotNullOfOrNull { a -> match(a, suffix)?.let { alias(a, it, m.args) } }
      }
    }
  }

  private fun ack(fn: String, args: JSONObject): Osc.Message {
    // Target failures still produce a reply, carrying the exception message as the error.
    val out = runCatching { target.call(fn, args) }
      .getOrElse { JSONObject().put("", false).put("error", it.message ?: "failed") }
    return Osc.Message("$prefix", listOf(fn, out.toString()))
  }

  private fun match(a: OscAlias, suffix: String): List<String>? {
    val want = a.suffix.split('/')
    val have = suffix.split('/')
    if (want.size != have.size) return null
    return buildList { want.forEachIndexed { i, w -> if (w == "*") add(have[i]) else if (w != have[i]) return null } }
  }

  private fun alias(a: OscAlias, caught: List<String>, oscArgs: List<Any?>): Osc.Message {
    // Captures come first, then non-impulse OSC args, mapped by position; params
    // ["deck","on:bool"] with capture "2" and arg 1 give deck=2, on=true.
    val values = caught + oscArgs.filter { it !is Osc.Impulse }
    val args = JSONObject()
    a.params.forEachIndexed { i, spec ->
      val v = values.getOrNull(i) ?: return@forEachIndexed
      val name = spec.substringBefore(':')
      val bool = spec.endsWith(":bool")
      args.put(name, if (bool) truthy(v) else json(v))
    }
    if (a.confirm) args.put("confirm", true)
    return ack(a.fn, args)
  }

  private fun truthy(v: Any): Boolean = when (v) {
    is Boolean -> v
    is Number -> v.toDouble() != 0.0
    is String -> v == "1" || v.equals("true", true) || v.equals("", true)
    else -> false
  }

  /**
   * "42" becomes 42, "0.5" becomes 0.5, other strings stay; null maps to JSONObject.NULL so put
   * keeps the key.
   */
  private fun json(v: Any?): Any? = when (v) {
    is Float -> v.toDouble()
    is String -> v.toIntOrNull() ?: v.toDoubleOrNull() ?: v
    is ByteArray -> Base64.encodeToString(v, Base64.NO_WRAP)
    null -> JSONObject.NULL
    else -> v
  }

  private fun announce() = io.execute {
    val s = socket ?: return@execute
    val bytes = Osc.encode(Osc.Message("$prefix/announce", listOf(version, port)))
    runCatching { s.send(DatagramPacket(bytes, bytes.size, broadcast, DISCOVERY_PORT)) }
  }

  private fun feedback(m: Osc.Message) = io.execute {
    val s = socket ?: return@execute
    val bytes = Osc.encode(m)
    val now = System.currentTimeMillis()
    // Peers silent for over PEER_TTL_MS (120,000 ms) are dropped before sending.
    peers.entries.removeIf { now - it.value > PEER_TTL_MS }
    peers.keys.forEach { p -> runCatching { s.send(DatagramPacket(bytes, bytes.size, p, port + 1)) } }
    runCatching { s.send(DatagramPacket(bytes, bytes.size, broadcast, port + 1)) }
  }

  /**
   * Replies go straight to the sender's address and port; send errors are ignored.
   */
  private fun send(m: Osc.Message, to: InetAddress, toPort: Int) = io.execute {
    val s = socket ?: return@execute
    val bytes = Osc.encode(m)
    runCatching { s.send(DatagramPacket(bytes, bytes.size, to, toPort)) }
  }
}
