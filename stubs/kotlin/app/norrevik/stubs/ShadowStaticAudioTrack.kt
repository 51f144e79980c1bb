// Stand-in for the phone's AudioTrack in MODE_STATIC under Robolectric 4.18.1, whose write(short[])
// takes nothing (so play() throws): the shorts go on as bytes to ShadowAudioTrack's own writer.
// Listed under shadows= in robolectric.properties.
package app.norrevik.stubs

import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowStaticAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.nativeOrder())
        bytes.asShortBuffer().put(data, offset, size)
        return native_write_native_bytes(bytes, 0, size * 2, format, blocking) / 2
    }
}
