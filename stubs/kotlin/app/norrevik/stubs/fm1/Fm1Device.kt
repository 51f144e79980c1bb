// TEMPORARY placeholder so Phone.kt compiles; the FM-1 stand-in (branch fm1) replaces this file at merge.
package app.norrevik.stubs.fm1

import android.content.Context

object Fm1Device {
    fun plug(context: Context): Unit = throw UnsupportedOperationException("the FM-1 stand-in is not merged yet")
    fun unplug(): Unit = throw UnsupportedOperationException("the FM-1 stand-in is not merged yet")
    fun describe(): String = throw UnsupportedOperationException("the FM-1 stand-in is not merged yet")
}
