/*
 * Declares the entry points of the native engine, all implemented in the choppalite library. The
 * init block loads that library the first time the object is used, so the first call to any
 * function here triggers the load. Many of these functions return a Boolean or a nullable array.
 */
package app.norrevik.choppa.lite.engine

// JNI bridge to the native engine library.
object Native {
  external fun nCoreRate(): Int
  external fun nMinFrames(): Int
  external fun nMaxFrames(): Int
  external fun nValid(slices: IntArray, frames: Int): Boolean
  external fun nChop(pcm: FloatArray, from: Int, to: Int): IntArray?
  external fun nStart(withInput: Boolean): Boolean
  external fun nUpdate(pad: Int, slices: IntArray, pitch: IntArray, loop: IntArray, reverse: BooleanArray): Boolean
  external fun nRetune(pad: Int, pitch: Int): Boolean
  external fun nHit(pad: Int, slices: IntArray, pitch: IntArray, loop: IntArray, reverse: BooleanArray): Boolean
  external fun nStopAll(): Boolean
  external fun nRecord(on: Boolean): Boolean
  external fun nTake(): FloatArray?
  external fun nVolume(percent: Int): Boolean
  external fun nTakeClear()
  external fun nRecording(): Int
  external fun nSource(pcm: FloatArray): Boolean
  external fun nHead(pad: Int): Float
  external fun nPeak(): Float
  external fun nInputPeak(): Float
  external fun nInputError(): Int
  external fun nOutputError(): Int
  external fun nFeed(mono: FloatArray, frames: Int)
  external fun nCancel(): Boolean
  external fun nDrain()
  external fun nStop()
  external fun nRecorded(): Int
  external fun nTicks(): Long
  external fun nRate(): Int
  external fun nRadio(on: Boolean)

  init {
    // If the library cannot be found, loadLibrary throws, and the first use of Native fails with
    // that error.
    System.loadLibrary("choppalite")
  }
}
