// TEMPORARY placeholder so Phone.kt compiles; the station stand-in (branch media) replaces this file at merge.
package app.norrevik.stubs.media

import java.io.File

class StationServer(private val wav: File) {
    fun start(): String = throw UnsupportedOperationException("the station stand-in is not merged yet")
}
