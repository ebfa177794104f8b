package ai.zallavel.core.arr

import java.io.File

/**
 * Library health scan.
 *
 * Two files are treated as the SAME episode slot when [LibraryRules.episodeTag]
 * returns the same tag for both names: the filename alone determines what a file IS.
 * Movies are grouped by the "Title (Year)" prefix of their file names.
 */
class LibraryHealthScan(private val rules: LibraryRules) {

  data class Duplicate(
    /** Human-readable: "Show <tag>" resp. the movie title. */
    val label: String,
    /** Filesystem paths of the conflicting files (≥ 2). */
    val files: List<String>,
  )

  data class Result(
    /** Media files below the series roots whose name still carries the raw release name. */
    val rawNames: List<String> = emptyList(),
    /** Same episode slot in DIFFERENT series roots. */
    val crossRootDuplicates: List<Duplicate> = emptyList(),
    /** Same film (title + year) in at least two different folders of the movie roots. */
    val movieDuplicates: List<Duplicate> = emptyList(),
  )

  /**
   * A series root. [templateWritesTags] skips the raw-name check for this root:
   * its rename template writes the release name itself, so the files still carry
   * it by design. For such roots the index is only a dupe detector.
   */
  data class SeriesRoot(val folder: File, val templateWritesTags: Boolean)

  fun run(
    seriesRoots: List<SeriesRoot>,
    movieRoots: List<File>,
  ): Result {
    val rawNames = mutableListOf<String>()
    // show -> root -> tag -> files
    val shows = sortedMapOf<String, MutableMap<String, MutableMap<String, MutableList<String>>>>()

    for (root in seriesRoots) {
      (root.folder.listFiles() ?: continue)
        .filter { it.isDirectory && visible(it) }
        .sortedBy { it.name }
        .forEach { show ->
          show.walkTopDown()
            .onEnter { visible(it) }
            .filter { it.isFile && visible(it) && rules.isMedia(it) }
            .sortedBy { it.path }
            .forEach { file ->
              // Names that still carry their original release string are "unfinished
              // work" — unless the connection's template writes that string anyway.
              if (!root.templateWritesTags && rules.carriesReleaseName(file)) rawNames.add(file.path)
              // Files whose name yields no episode tag are still checked for raw names but never
              // take part in duplicate detection.
              rules.episodeTag(file.name)?.let { tag ->
                shows.getOrPut(show.name) { mutableMapOf() }
                  .getOrPut(root.folder.path) { mutableMapOf() }
                  .getOrPut(tag) { mutableListOf() }
                  .add(file.path)
              }
            }
        }
    }

    val crossRoot = mutableListOf<Duplicate>()
    for ((show, byRoot) in shows) {
      // A show present in a single root cannot have cross-root duplicates, so it is skipped.
      if (byRoot.size < 2) continue
      // Sorted set so tags are reported in a stable order; the show map itself is sorted by show
      // name.
      val tagsInShow = byRoot.values.flatMapTo(sortedSetOf()) { it.keys }
      for (tag in tagsInShow) {
        val files = byRoot.values.mapNotNull { it[tag] }.flatten()
        // A tag counts as a duplicate only when it appears in two or more roots; the same tag
        // twice within one root is not reported, although all files for it are listed once it is.
        if (byRoot.values.count { it.containsKey(tag) } >= 2) {
          crossRoot.add(Duplicate(label = "$show $tag", files = files))
        }
      }
    }

    // Movies: same "Title (Year)" file-name prefix in >= 2 different folders,
    // looking at most one folder level below each movie root.
    val movieGroups = sortedMapOf<String, MutableList<String>>()
    /**
     * Lazy match up to the first "(dddd)", so "Alien (1979) Director's Cut" and "Alien (1979)"
     * share the key "alien (1979)".
     */
    val yearKey = Regex("^(.+?\\(\\d{4}\\))")
    for (root in movieRoots) {
      // A missing or non-directory movie root is skipped silently.
      if (!root.isDirectory) continue
      root.walkTopDown()
        .onEnter { visible(it) }
        .maxDepth(2)
        .filter { it.isFile && visible(it) && rules.isMedia(it) }
        .forEach { file ->
          val match = yearKey.find(file.nameWithoutExtension) ?: return@forEach
          // Lowercased so titles differing only in case fall into one group.
          val key = match.groupValues[1].lowercase()
          movieGroups.getOrPut(key) { mutableListOf() }.add(file.path)
        }
    }
    /**
     * Several files in one folder with the same key are not a duplicate; at least two distinct
     * parent folders are required.
     */
    val movieDuplicates = movieGroups
      .filter { (_, files) -> files.map { File(it).parent }.toSet().size >= 2 }
      .map { (title, files) -> Duplicate(label = files.firstOrNull()?.let(::File)?.nameWithoutExtension ?: title, files = files) }

    return Result(rawNames = rawNames, crossRootDuplicates = crossRoot, movieDuplicates = movieDuplicates)
  }

  /** Hidden entries (names starting with a dot) are skipped. */
  private fun visible(file: File) = !file.name.startsWith(".")
}
