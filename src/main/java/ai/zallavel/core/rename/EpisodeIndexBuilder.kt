package ai.zallavel.core.rename

/** Tracks which ids currently have an episode index build in progress. */
internal object EpisodeIndexBuilder {
    private val building = mutableSetOf<Int>()

    /** Marks [id] as being built; false if a build for it is already running. */
    fun start(id: Int): Boolean =
        synchronized(building) {
            // Check and add happen under one lock, so two callers cannot both start the same id.
            if (id in building) false else building.add(id).let { true }
        }

    fun finish(id: Int) {
        synchronized(building) { building.remove(id) }
    }
}
