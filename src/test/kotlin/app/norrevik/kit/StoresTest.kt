/*
 * Checks the kit's stores and the app's resources against an application context. Dither builds
 * 64×64 masks whose lit cells only grow with the level. TrainingStore tracks done and fresh steps
 * in SharedPreferences, and a new store over the same preferences reads them back. BankStore
 * writes float32 banks to a file and refuses any bank whose length or values are out of bounds.
 * The given resource ids for colour, raw ranks and fonts must all resolve.
 */
package app.norrevik.kit

import android.content.Context
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norrevik.choppa.lite.engine.BankStore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class StoresTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    // TrainingStore's state writes post Compose's apply notice to the main looper; it runs here, before the looper
    // is reset, or Compose's one UI dispatcher per JVM stays stuck and later screen tests never see a change.
    @After fun settle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun ditherMasksFillInAStableOrderFromTheShippedRanks() {
        var before = BooleanArray(64 * 64)
        for (level in 0..Dither.LEVELS) {
            val bmp = Dither.mask(ctx, level, 2).asAndroidBitmap()
            assertEquals(64, bmp.width)
            val px = IntArray(64 * 64).also { bmp.getPixels(it, 0, 64, 0, 0, 64, 64) }
            // Each pixel is either transparent (0) or opaque white (-1).
            assertTrue(px.all { it == 0 || it == -1 })
            val on = BooleanArray(px.size) { px[it] == -1 }
            assertTrue("level $level keeps every earlier cell", before.indices.all { !before[it] || on[it] })
            // No cells are lit at level 0, half of them (2048) at level 6, and all 4096 at
            // Dither.LEVELS.
            when (level) { 0 -> assertEquals(0, on.count { it }); 6 -> assertEquals(2048, on.count { it })
                Dither.LEVELS -> assertEquals(4096, on.count { it }) }
            before = on
        }
        // Asking twice for the same mask gives the same instance.
        assertSame(Dither.mask(ctx, 3, 2), Dither.mask(ctx, 3, 2))
    }

    @Test fun trainingStoreCompletesSettlesAndPersists() {
        val prefs = ctx.getSharedPreferences("training", 0)
        val tracks = listOf(Training.Track("t", "T", listOf(Training.Step("a", "A", "a"), Training.Step("b", "B", "b"))))
        val store = TrainingStore(prefs, tracks)
        store.complete("a")
        assertTrue(store.isDone("a") && store.isFresh("a"))
        assertEquals("a", store.announce?.id)
        assertEquals(1 to 2, store.doneCount to store.total)
        store.announce = null
        // Completing a step again, or an id with no step, raises no new announce.
        store.complete("a"); store.complete("zz")
        assertNull(store.announce)
        store.settle("a")
        assertFalse(store.isFresh("a"))
        store.complete("b")
        // A second store over the same preferences, listing only step a, sees a done and settled.
        // b, completed before and never settled, is still fresh.
        val again = TrainingStore(prefs, listOf(Training.Track("t", "T", tracks[0].steps.take(1))))
        assertTrue(again.isDone("a") && !again.isFresh("a") && again.isFresh("b"))
        assertEquals(1 to 1, again.doneCount to again.total) // a stored id with no step is not counted
    }

    @Test fun bankStoreSavesLoadsAndRefusesBadBanks() {
        // MIN samples of a ramp running from -1 to 0.99.
        val bank = FloatArray(BankStore.MIN) { ((it % 200) - 100) / 100f }
        assertTrue(BankStore.save(ctx, bank))
        assertArrayEquals(bank, BankStore.load(ctx), 0f)
        assertNull(BankStore.loadEdit(ctx))
        BankStore.saveEdit(ctx, """{"pitch":[1]}""")
        assertEquals("""{"pitch":[1]}""", BankStore.loadEdit(ctx))
        // 1f is 0x3F800000, stored little-endian as 00 00 80 3F.
        assertArrayEquals(byteArrayOf(0, 0, 0x80.toByte(), 0x3F), BankStore.encode(floatArrayOf(1f)))
        // These banks are refused in turn for being too short or too long, for holding NaN, and
        // for a value above 1.
        for (bad in listOf(FloatArray(BankStore.MIN - 1), FloatArray(BankStore.MAX + 1),
                           bank.copyOf().also { it[9] = Float.NaN }, bank.copyOf().also { it[9] = 1.01f })) {
            assertFalse(BankStore.valid(bad))
            assertFalse(BankStore.save(ctx, bad))
            assertNull(BankStore.decode(BankStore.encode(bad)))
        }
        assertArrayEquals(bank, BankStore.load(ctx), 0f) // the kept bank stands
        // A byte length that is not a multiple of 4 does not decode.
        assertNull(BankStore.decode(ByteArray(BankStore.MIN * 4 + 1)))
        // A file on disk holding MAX + 1 floats makes load give null.
        File(ctx.filesDir, "lite/bank.f32").writeBytes(ByteArray(BankStore.MAX * 4 + 4))
        assertNull(BankStore.load(ctx))
    }

    @Test fun theGivenResourceIdsResolve() {
        assertEquals(0xFF0D1111.toInt(), ctx.getColor(app.norrevik.choppa.lite.R.color.lite_bg))
        val ranks = ctx.resources.openRawResource(R.raw.dither_ranks).bufferedReader().readLines()
        // The last line of the shipped ranks file begins with "shown: 0 ".
        assertTrue(ranks.last().startsWith("shown: 0 "))
        assertTrue(ctx.resources.getFont(R.font.finlandica) != null && ctx.resources.getFont(R.font.micro5) != null)
    }
}
