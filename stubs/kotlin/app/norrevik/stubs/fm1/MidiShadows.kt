// Stand-in for Android's MIDI service under Robolectric, which has none: shadows that list the FM-1
// stand-in (Fm1Device) as the only USB-MIDI device, open it, and carry bytes between its ports and
// the app. Listed under shadows= in robolectric.properties.
package app.norrevik.stubs.fm1

import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.FileDescriptor
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MidiManager::class)
class ShadowMidiManager {
    @Implementation fun getDevices(): Array<MidiDeviceInfo> = Fm1Device.info?.let { arrayOf(it) } ?: emptyArray()

    @Implementation fun registerDeviceCallback(callback: MidiManager.DeviceCallback, handler: Handler?) {
        Fm1Device.callbacks[callback] = handler ?: Handler(Looper.getMainLooper())
    }

    @Implementation fun unregisterDeviceCallback(callback: MidiManager.DeviceCallback) {
        Fm1Device.callbacks.remove(callback)
    }

    @Implementation fun openDevice(info: MidiDeviceInfo, listener: MidiManager.OnDeviceOpenedListener, handler: Handler?) {
        val device = if (info == Fm1Device.info) make(MidiDevice::class.java, MidiDeviceInfo::class.java,
            IMidiDeviceServer::class.java, IMidiManager::class.java, IBinder::class.java, IBinder::class.java) else null
        (handler ?: Handler(Looper.getMainLooper())).post { listener.onDeviceOpened(device) }
    }
}

@Implements(MidiDevice::class)
class ShadowMidiDevice {
    @Implementation fun __constructor__(info: MidiDeviceInfo?, server: IMidiDeviceServer?, manager: IMidiManager?,
        client: IBinder?, token: IBinder?) {}

    @Implementation fun openInputPort(port: Int): MidiInputPort? =
        if (port == 0 && Fm1Device.info != null) port(MidiInputPort::class.java) else null

    @Implementation fun openOutputPort(port: Int): MidiOutputPort? =
        if (port == 0 && Fm1Device.info != null) port(MidiOutputPort::class.java) else null

    @Implementation fun close() {}
}

@Implements(MidiInputPort::class)
class ShadowMidiInputPort {
    private var closed = false

    @Implementation fun __constructor__(server: IMidiDeviceServer?, token: IBinder?, fd: FileDescriptor?, port: Int) {}

    @Implementation fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
        if (closed) throw IOException("MidiInputPort is closed")
        Fm1Device.receive(msg.copyOfRange(offset, offset + count))
    }

    @Implementation fun onFlush() {}

    @Implementation fun close() { closed = true }
}

@Implements(MidiOutputPort::class)
class ShadowMidiOutputPort {
    @Implementation fun __constructor__(server: IMidiDeviceServer?, token: IBinder?, fd: FileDescriptor?, port: Int) {}

    /**
     * Connecting a second receiver replaces the first here, whereas Android's MidiOutputPort hands
     * each message to every receiver connected to it.
     */
    @Implementation fun onConnect(receiver: MidiReceiver) { Fm1Device.receiver = receiver }

    @Implementation fun onDisconnect(receiver: MidiReceiver) {
        if (Fm1Device.receiver === receiver) Fm1Device.receiver = null
    }

    @Implementation fun close() {}
}

// The framework's constructors are hidden; the shadows above replace their bodies.
private fun <T> make(type: Class<T>, vararg params: Class<*>): T =
    type.getDeclaredConstructor(*params).apply { isAccessible = true }.newInstance(*arrayOfNulls(params.size))

private fun <T> port(type: Class<T>): T = type.getDeclaredConstructor(IMidiDeviceServer::class.java,
    IBinder::class.java, FileDescriptor::class.java, Int::class.javaPrimitiveType).apply { isAccessible = true }
    .newInstance(null, null, null, 0)
