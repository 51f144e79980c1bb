/*
 * Keeps one sample buffer under lite/bank.f32 in the app's files, with an optional JSON edit
 * string in bank.edit.json beside it. Every save and decode passes through valid, so load returns
 * a fully checked array or null, and the edit helpers swallow all errors.
 */
package app.norrevik.choppa.lite.engine

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

// The bank: 4-byte little-endian float32 mono, written atomically
// (tmp + rename). Only MIN..MAX finite samples in -1..1 are accepted.
object BankStore {
  /**
   * Counts are samples, not bytes: MAX of 288,000 floats is 1,152,000 bytes on disk.
   */
  const val MIN = 7_200
  const val MAX = 288_000

  private fun file(context: Context): File =
    File(File(context.filesDir, "lite"), "bank.f32")

  fun valid(samples: FloatArray): Boolean =
    samples.size in MIN..MAX && samples.all {
      !it.isInfinite() && !it.isNaN() && it in -1f..1f
    }

  fun encode(samples: FloatArray): ByteArray {
    val buffer = ByteBuffer.allocate(samples.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    buffer.asFloatBuffer().put(samples)
    return buffer.array()
  }

  fun decode(bytes: ByteArray): FloatArray? {
    // A partial float cannot be decoded, so a 10-byte file gives null.
    if (bytes.size % 4 != 0) return null
    val out = FloatArray(bytes.size / 4)
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(out)
    return if (valid(out)) out else null
  }

  fun save(context: Context, samples: FloatArray): Boolean {
    if (!valid(samples)) return false
    val target = file(context)
    return runCatching {
      target.parentFile?.mkdirs()
      val tmp = File(target.parentFile, "bank.f32.tmp")
      tmp.writeBytes(encode(samples))
      // If the rename fails, drop the old bank and try once more.
      if (!tmp.renameTo(target)) {
        target.delete()
        // A second failed rename throws here, which runCatching turns into false.
        check(tmp.renameTo(target))
      }
      true
    }.getOrDefault(false)
  }

  fun saveEdit(context: Context, json: String) {
    runCatching {
      val target = File(File(context.filesDir, "lite"), "bank.edit.json")
      target.parentFile?.mkdirs()
      val tmp = File(target.parentFile, "bank.edit.json.tmp")
      tmp.writeText(json)
      // Unlike save, a second failed rename here is ignored.
      if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }
    }
  }

  fun loadEdit(context: Context): String? = runCatching {
    File(File(context.filesDir, "lite"), "bank.edit.json")
      .takeIf { it.isFile }?.readText()
  }.getOrNull()

  fun load(context: Context): FloatArray? {
    val source = file(context)
    // The size is checked before reading, so an oversized file is never loaded into memory.
    if (!source.isFile || source.length() > MAX * 4L) return null
    return runCatching { decode(source.readBytes()) }.getOrNull()
  }
}
