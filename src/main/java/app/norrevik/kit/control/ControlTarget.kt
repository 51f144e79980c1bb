package app.norrevik.kit.control

import org.json.JSONException
import org.json.JSONObject

/**
 * What a control surface drives.
 *
 * A control-surface protocol translates its gestures into named calls:
 * [call] takes the call name and its arguments as a `JSONObject` and
 * returns the result as a `JSONObject`. This file imports org.json only.
 */
fun interface ControlTarget {
    /**
     * Declared so Java callers see the checked JSONException an implementation may throw.
     */
    @Throws(JSONException::class)
    fun call(fn: String, args: JSONObject): JSONObject
}
