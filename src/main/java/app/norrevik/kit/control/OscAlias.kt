package app.norrevik.kit.control

/**
 * One address alias: the path [suffix], the named call [fn] it maps to,
 * and the named [params] that positional OSC args fill.
 *
 * [confirm] marks risky calls.
 */
class OscAlias(
    val suffix: String,
    val fn: String,
    val params: List<String> = emptyList(),
    val confirm: Boolean = false,
)
