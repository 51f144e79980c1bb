package app.norrevik.choppa.lite.control

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.norrevik.choppa.lite.LiteApp

// Control broadcast for Choppa Lite: runs the named action ("fn",
// default "describe") with its JSON "args" through LiteActions.run().
class ControlReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // The cast assumes the application class is LiteApp; any other class throws here before the
    // remote switch is read.
    val app = context.applicationContext as LiteApp
    val fn = intent.getStringExtra("fn") ?: "describe"
    // Remote control is opt-in: with the switch off every action
    // is refused.
    val result = if (!app.remote) {
      org.json.JSONObject().put("ok", false)
        .put("error", "REMOTE CONTROL is off — switch it on in Choppa Lite's menu")
    } else {
      // Missing or unparsable "args" becomes an empty object, so the action still runs with no
      // arguments.
      val args = try { org.json.JSONObject(intent.getStringExtra("args") ?: "{}") } catch (_: Throwable) { org.json.JSONObject() }
      app.actions.run(fn, args, external = true)
    }
    // Ordered broadcasts get the result back; it is always logged.
    if (isOrderedBroadcast) resultData = result.toString()
    Log.i("choppa-lite.control", result.toString())
  }
}
