package app.norrevik.choppa.lite.engine

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Takes: each one a float32 sound file plus a JSON doc under
// lite/takes, both written atomically (tmp + rename).
object TakeStore {
  const val WAVE = 96

  private fun dir(context: Context): File =
    File(context.filesDir, "lite/takes").apply { mkdirs() }

  private fun sound(context: Context, id: String) = File(dir(context), "$id.f32")
  private fun doc(context: Context, id: String) = File(dir(context), "$id.json")

  /**
   * Base-36 millis are lowercase, so new ids pass safe(), e.g. "take-<millis36>-4821".
   */
  fun newId(): String =
    "take-${System.currentTimeMillis().toString(36)}-${(1000..9999).random()}"

  /**
   * Only lowercase letters, digits and '-' are allowed, with 1 to 48 characters. With no '/' or
   * '.', an id cannot point outside the takes directory.
   */
  private fun safe(id: String) = id.matches(Regex("[a-z0-9-]{1,48}"))

  private fun write(f: File, bytes: ByteArray): Boolean = runCatching {
    val tmp = File(f.parentFile, "${f.name}.tmp")
    tmp.writeBytes(bytes)
    if (!tmp.renameTo(f)) { f.delete(); check(tmp.renameTo(f)) }
    true
  }.getOrDefault(false)

  // One-time adoption: an old single bank.f32 becomes a take,
  // together with its edit grid; the old files are then removed.
  private fun adopt(context: Context) {
    // This runs on every list and load but acts only while the old bank exists. The old files are
    // removed even when decoding or saving failed.
    val old = File(context.filesDir, "lite/bank.f32")
    if (old.isFile) {
      val samples = runCatching { BankStore.decode(old.readBytes()) }.getOrNull()
      if (samples != null) {
        val id = newId()
        val grid = runCatching {
          JSONObject(File(context.filesDir, "lite/bank.edit.json").readText())
        }.getOrNull()
        if (save(context, id, "TAKE 1", old.lastModified(), samples, grid)) {
          context.getSharedPreferences("choppa-lite", Context.MODE_PRIVATE)
            .edit().putString("take", id).apply()
        }
      }
      old.delete()
      File(context.filesDir, "lite/bank.edit.json").delete()
    }
  }

  class Meta(
    val id: String,
    val name: String,
    val created: Long,
    val frames: Int,
    val wave: FloatArray,
    val cuts: FloatArray,
  )

  fun list(context: Context): List<Meta> {
    adopt(context)
    /**
     * Only docs are listed. A sound file without its doc, or an unparsable doc, is left out.
     */
    return dir(context).listFiles { f -> f.name.endsWith(".json") }
      .orEmpty().mapNotNull { f ->
        runCatching {
          val o = JSONObject(f.readText())
          val wave = o.optJSONArray("wave")
          val cuts = o.optJSONArray("cuts")
          Meta(
            id = f.name.removeSuffix(".json"),
            name = o.optString("name", "TAKE"),
            created = o.optLong("created"),
            frames = o.optInt("frames"),
            wave = if (wave != null) FloatArray(wave.length()) { wave.optDouble(it).toFloat() } else FloatArray(0),
            cuts = if (cuts != null) FloatArray(cuts.length()) { cuts.optDouble(it).toFloat() } else FloatArray(0),
          )
        }.getOrNull()
      }
      .sortedByDescending { it.created }
  }

  fun load(context: Context, id: String): Pair<FloatArray, JSONObject>? {
    if (!safe(id)) return null
    adopt(context)
    val bankFile = sound(context, id)
    if (!bankFile.isFile || bankFile.length() > BankStore.MAX * 4L) return null
    val samples = runCatching { BankStore.decode(bankFile.readBytes()) }.getOrNull() ?: return null
    // A missing or broken doc yields an empty meta; only the sound is required.
    val meta = runCatching { JSONObject(doc(context, id).readText()) }.getOrDefault(JSONObject())
    return samples to meta
  }

  // The sound first, then the doc: a sound without its doc
  // stays out of the list. `edit` is the grid document.
  fun save(
    context: Context,
    id: String,
    name: String,
    created: Long,
    samples: FloatArray,
    edit: JSONObject?,
  ): Boolean {
    if (!safe(id) || !BankStore.valid(samples)) return false
    if (!write(sound(context, id), BankStore.encode(samples))) return false
    return saveDoc(context, id, name, created, samples, edit)
  }

  // Writes the doc alone; the sound is expected on disk already.
  fun saveDoc(
    context: Context,
    id: String,
    name: String,
    created: Long,
    samples: FloatArray,
    edit: JSONObject?,
  ): Boolean {
    if (!safe(id)) return false
    // When `edit` is given it is changed in place: the caller's object gains name, created,
    // frames, wave and cuts.
    val o = edit ?: JSONObject()
    o.put("name", name).put("created", created).put("frames", samples.size)
    // Sparkline: WAVE peak magnitudes over the take, rounded to
    // three decimals.
    val wave = JSONArray()
    for (i in 0 until WAVE) {
      // Bucket i spans size·i/96 up to size·(i+1)/96, at least one frame. For 7200 frames each
      // bucket is 75 frames, and bucket 0 is 0..75. For empty samples every loop is skipped and
      // each peak is 0.
      val from = (samples.size * i.toLong() / WAVE)
      val to = minOf(samples.size.toLong(), maxOf(from + 1, (samples.size.toLong() * (i + 1) / WAVE)))
      var peak = 0f
      var s = from
      while (s < to) { peak = maxOf(peak, kotlin.math.abs(samples[s.toInt()])); s++ }
      // 0.12345 becomes 123 / 1000.0 = 0.123.
      wave.put(Math.round(peak * 1000f) / 1000.0)
    }
    o.put("wave", wave)
    // Cut positions as fractions of the take length, rounded to
    // four decimals.
    val cuts = JSONArray()
    val edges = o.optJSONArray("edges")
    if (edges != null) for (i in 0 until edges.length()) {
      val frame = edges.optInt(i).toDouble()
      // An edge at frame 3600 of 7200 becomes 0.5. max(1, …) avoids dividing by zero when there
      // are no samples.
      cuts.put(Math.round(frame * 10_000.0 / kotlin.math.max(1, samples.size)) / 10_000.0)
    }
    o.put("cuts", cuts)
    return write(doc(context, id), o.toString().toByteArray())
  }

  fun delete(context: Context, id: String) {
    if (!safe(id)) return
    sound(context, id).delete()
    doc(context, id).delete()
  }

  // The default name: one past the highest TAKE number.
  fun nextName(metas: List<Meta>): String {
    val used = metas.mapNotNull {
      Regex("^TAKE (\\d+)$").find(it.name)?.groupValues?.get(1)?.toIntOrNull()
    }
    // With "TAKE 1" and "TAKE 3" the result is "TAKE 4". Other names are ignored, and with none
    // the result is "TAKE 1".
    return "TAKE ${(used.maxOrNull() ?: 0) + 1}"
  }
}
