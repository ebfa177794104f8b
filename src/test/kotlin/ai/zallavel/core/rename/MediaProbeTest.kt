/*
 * Writes Matroska files with MatroskaFiles into a temporary folder and reads them back with
 * MatroskaTrackParser and MediaTraitsProbe. The first test uses write's defaults: an Info duration
 * of 1,800,000 ms, 1920-pixel video, a "ger" AAC track and audioBlocks. The second writes an
 * unknown-size cluster holding its own blocks, and also checks a plain text file.
 */
package ai.zallavel.core.rename

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** Media probing on small Matroska files written by the test. */
class MediaProbeTest {
    private val dir: File = Files.createTempDirectory("probe").toFile()

    @AfterTest fun cleanUp() { dir.deleteRecursively() }

    @Test
    fun `tracks, duration and an audio sample are read from a Matroska file`() {
        val mkv = MatroskaFiles.write(File(dir, "Show.S01E01.mkv"))

        val tracks = assertNotNull(MatroskaTrackParser.parseTrackLanguages(mkv))
        assertEquals(listOf(1, 2), tracks.map { it.trackType })
        val audio = tracks.single { it.trackType == 2 }
        // The file stores "ger", and the language comes back as the two-letter "de".
        assertEquals("de", audio.language)
        assertEquals("A_AAC", audio.codecID)
        assertEquals(48_000.0, audio.sampleRate)
        assertEquals(2, audio.channels)
        assertEquals(1920, tracks.single { it.trackType == 1 }.pixelWidth)
        // The Info holds 1,800,000 ms, which comes back as 1800.0 seconds.
        assertEquals(1800.0, MatroskaTrackParser.parseDuration(mkv))

        val sample = assertNotNull(MatroskaTrackParser.extractAudioSample(mkv, 2, "A_AAC", 48_000.0, 2))
        // Only track 2's frames, with the laced block split by its EBML sizes.
        assertEquals(listOf(3000, 3000, 3000, 400, 420, 300), sample.frameSizes)
        // The data is the frames joined end to end: 3 × 3000 + 400 + 420 + 300 = 10,120 bytes.
        assertEquals(sample.frameSizes.sum(), sample.data.size)

        val traits = assertNotNull(MediaTraitsProbe.traits(mkv))
        assertEquals(1920, traits.width)
        assertEquals(listOf("de"), traits.audioLanguages)
    }

    @Test
    fun `an unknown-size cluster is read to the end of the file and a non-Matroska file gives nothing`() {
        val blocks = listOf(
            MatroskaFiles.simpleBlock(2, 0x80, MatroskaFiles.filler(5000)),
            MatroskaFiles.simpleBlock(2, 0x80, MatroskaFiles.filler(5000)),
            // Xiph lacing (flags bits 1-2 = 1): 2 frames, the first 255 + 45 = 300 bytes, the rest implied.
            MatroskaFiles.simpleBlock(2, 0x82, byteArrayOf(1, 0xFF.toByte(), 45) + MatroskaFiles.filler(300 + 200)),
        )
        // unknownClusterSize writes the cluster size with every value bit set.
        val mkv = MatroskaFiles.write(File(dir, "live.mkv"), blocks = blocks, unknownClusterSize = true)
        val sample = assertNotNull(MatroskaTrackParser.extractAudioSample(mkv, 2, "A_AAC", 48_000.0, 2))
        // The laced payload is 500 bytes, so the second frame is 500 − 300 = 200.
        assertEquals(listOf(5000, 5000, 300, 200), sample.frameSizes)

        val text = File(dir, "notes.mkv").apply { writeText("not a matroska file") }
        // The file has no EBML header, so both readers return null.
        assertNull(MatroskaTrackParser.parseTrackLanguages(text))
        assertNull(MatroskaTrackParser.parseDuration(text))
    }
}
