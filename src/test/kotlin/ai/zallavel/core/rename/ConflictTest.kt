/*
 * Tests ConflictDetector, ConflictResolver, QualityScorer and FileMetadata on real files in a
 * temporary folder. The helper result writes a file of a given byte count and wraps it in a
 * RenamerResult aimed at a name inside Movies, always with the same Matrix match. Files made this
 * way differ only in their source name, size and target. The first test builds a group from two
 * results that share a base target name, checks the detector's state flows, then applies every
 * strategy to that one group. The second checks score sums and how size preference treats a file
 * of unknown size.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.settings.ConflictResolutionStrategy
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Conflict detection, strategies and quality scoring over real files. */
class ConflictTest {
    /**
     * Deleted after every test by cleanUp.
     */
    private val dir: File = Files.createTempDirectory("conflict").toFile()
    private val library = File(dir, "Movies").apply { mkdirs() }

    @AfterTest fun cleanUp() { dir.deleteRecursively() }

    /**
     * The file holds `bytes` zero bytes, so its size is the only thing the smallest-file strategy
     * can compare. The source name carries the resolution, source and codec tags.
     */
    private fun result(name: String, bytes: Int, target: String): RenamerResult {
        val file = File(dir, name).apply { writeBytes(ByteArray(bytes)) }
        val match = TMDBSearchResult(id = 603, title = "The Matrix", year = "1999", posterPath = null, overview = null,
            voteCount = 100, kind = TMDBMediaKind.MOVIE)
        return RenamerResult(file, File(library, target), library, dir, null, match, listOf(match), false, emptyList(),
            ParsedInfo("The Matrix", "1999", null, null, null, null, MediaType.movie))
    }

    @Test
    fun `files renamed to one name form a group, and the strategies resolve it`() {
        // 2,000 bytes and 720p. Its target differs from best's only by extension, and that is
        // still enough for the two to conflict.
        val small = result("The.Matrix.1999.720p.WEBRip.x264.mkv", 2_000, "The Matrix (1999).mkv")
        val best = result("The.Matrix.1999.2160p.BluRay.x265.mkv", 5_000, "The Matrix (1999).mp4")
        // This target name is unique, so the file joins no group.
        val other = result("Other.2001.1080p.mkv", 10, "Other (2001).mkv")
        val detector = ConflictDetector()
        detector.detectConflicts(listOf(small, best, other))

        // single() requires exactly one group, which shows the unrelated file was left out.
        val group = detector.conflicts.value.single()
        assertTrue(detector.hasConflicts.value)
        // The count is 2 and not 3, because only files inside a group are counted.
        assertEquals(2, detector.totalConflictingFiles.value)
        assertEquals("The Matrix (1999)", group.targetName)
        val kinds = group.differences.map { it.id }.toSet()
        // The set is printed on failure. 720p WEBRip x264 at 2,000 bytes against 2160p BluRay x265
        // at 5,000 bytes differs on all five kinds.
        assertTrue(kinds.containsAll(setOf("quality", "source", "codec", "fileSize", "resolution")), "$kinds")
        assertEquals(ConflictResolutionStrategy.PREFER_HIGHEST_QUALITY, detector.suggestStrategy(group))

        val resolver = ConflictResolver()
        // The 2160p file survives and keeps its own .mp4 target name. The 720p file goes to the
        // skipped list.
        val quality = resolver.resolve(group, ConflictResolutionStrategy.PREFER_HIGHEST_QUALITY)
        assertEquals(best.originalURL, quality.resolvedFiles.single().original.url)
        assertEquals("The Matrix (1999).mp4", quality.resolvedFiles.single().newName)
        assertEquals(listOf(small.originalURL), quality.skippedFiles.map { it.url })

        // The 2,000-byte 720p file wins here, although it lost on quality.
        val smallest = resolver.resolve(group, ConflictResolutionStrategy.PREFER_SMALLEST_FILE)
        assertEquals(small.originalURL, smallest.resolvedFiles.single().original.url)

        // Input order decides the numbering: the first file keeps its name and the second gets "
        // (2)" before its extension.
        val numbered = resolver.resolve(group, ConflictResolutionStrategy.AUTO_NUMBER).resolvedFiles.map { it.newName }
        assertEquals(listOf("The Matrix (1999).mkv", "The Matrix (1999) (2).mp4"), numbered)
        // The tag goes between the base name and the extension, and 2160p is written as 4K.
        val tagged = resolver.resolve(group, ConflictResolutionStrategy.APPEND_QUALITY).resolvedFiles.map { it.newName }
        assertEquals(listOf("The Matrix (1999).720p.mkv", "The Matrix (1999).4K.mp4"), tagged)
        // SKIP_CONFLICTS resolves no file at all.
        assertTrue(resolver.resolve(group, ConflictResolutionStrategy.SKIP_CONFLICTS).resolvedFiles.isEmpty())

        detector.clearConflicts()
        assertFalse(detector.hasConflicts.value)
    }

    @Test
    fun `quality scores and size preference`() {
        // FileMetadata reads the real 1-byte file. The first argument names a path that is never
        // written.
        val uhd = ConflictingFile(File(dir, "a"), result("A.2160p.BluRay.AV1.mkv", 1, "A.mkv"), FileMetadata(File(dir, "A.2160p.BluRay.AV1.mkv")))
        val sd = ConflictingFile(File(dir, "b"), result("B.480p.CAM.mkv", 1, "B.mkv"), FileMetadata(File(dir, "B.480p.CAM.mkv")))
        // 35 resolution + 30 source + 20 codec, plus 10 for a small file without Plex.
        assertEquals(85, QualityScorer.score(uhd, plexConnected = true))
        // The same file scores 10 more without Plex: 85 + 10 = 95.
        assertEquals(95, QualityScorer.score(uhd, plexConnected = false))
        // 480p and CAM leave only 5 points with Plex connected.
        assertEquals(5, QualityScorer.score(sd, plexConnected = true))
        // sd comes first in the list, and uhd still wins, so input order does not decide the best
        // file.
        val comparison = QualityScorer.compare(listOf(sd, uhd), plexConnected = true)
        assertEquals(uhd, comparison.bestFile)

        // gone.mkv is never written, so its size cannot be known.
        val missing = FileMetadata(File(dir, "gone.mkv"))
        val present = FileMetadata(File(dir, "A.2160p.BluRay.AV1.mkv"))
        assertFalse(missing.sizeKnown)
        // A file of unknown size never wins, whichever way sizes are preferred.
        assertFalse(FileMetadata.sizeWins(missing, present, largerWins = true))
        assertFalse(FileMetadata.sizeWins(missing, present, largerWins = false))
        // A known size beats an unknown one even when the smaller file is preferred.
        assertTrue(FileMetadata.sizeWins(present, missing, largerWins = false))
    }
}
