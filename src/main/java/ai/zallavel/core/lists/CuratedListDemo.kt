/*
 * Builds fixed sample data for the curated-lists screens: two sample lists and a long preview
 * list, the item rows shown for them, and the option rows that pickers offer. Each list comes from
 * list(), which fills the owner, feed address, refresh counts and three timestamps. Getter
 * properties rebuild their lists on every read, so their timestamps move with the clock, while
 * items is built once. itemsShown and previewLong are keyed by the same "preview-long" id, so the
 * preview list's rows are the acclaimed rows.
 */
package ai.zallavel.core.lists

/**
 * Fixture data for the curated-lists screens: sample lists, their items and the
 * picker options.
 */
object CuratedListDemo {

    /**
     * Seconds in a day, kept as Double so that subtracting from nowSeconds() needs no conversion.
     */
    private const val DAY = 86400.0
    private const val HOUR = 3600.0
    /**
     * list() appends the list id to this prefix to form each feedUrl.
     */
    private const val FEED = "https://api.curated-lists.example/v1/lists/feed/demo-"

    /**
     * The same literal appears in itemsShown and previewLong, so the list and its rows line up
     * only while the three stay equal.
     */
    const val PREVIEW_LONG_ID = "preview-long"

    /**
     * Keeps the milliseconds as a fraction; for example, 1,700,000,123 ms becomes 1,700,000.123
     * seconds.
     */
    private fun nowSeconds() = System.currentTimeMillis() / 1000.0

    /**
     * Every list gets ownerId "demo" and a last refresh that added 2 and removed 1, whatever the
     * filter. Only itemCount varies, through count.
     */
    private fun list(
        id: String, name: String, filter: CuratedListFilter, count: Int,
        arr: CuratedListArr? = null, arrStatus: CuratedListArrStatus? = null,
    ): CuratedList {
        // All three timestamps come from this one reading, so createdAt (now - 9 days) is always
        // before updatedAt (now - 2 days), which is before refreshedAt (now - 2 hours). For
        // example, with now = 1,000,000 the values are 222,400, 827,200 and 992,800.
        val now = nowSeconds()
        // The lone positional null sits after refreshedAt and fills the next constructor parameter
        // in order.
        return CuratedList(
            id = id, ownerId = "demo", name = name, mediaType = filter.mediaType,
            filter = filter, feedUrl = FEED + id,
            createdAt = now - 9 * DAY, updatedAt = now - 2 * DAY, refreshedAt = now - 2 * HOUR, null,
            itemCount = count, lastAdded = 2, lastRemoved = 1,
            arr = arr, arrStatus = arrStatus,
        )
    }

    /**
     * A getter, not a stored value, so each read calls list() again and gets fresh timestamps and
     * a fresh checkedAt. The itemCount values 6 and 5 match the row counts under the same ids in
     * items.
     */
    val lists: List<CuratedList>
        get() = listOf(
            list(
                id = "demo-acclaimed",
                name = "Acclaimed since 2014",
                filter = CuratedListFilter(
                    mediaType = CuratedMediaType.MOVIE,
                    sort = CuratedSort.RATING,
                    released = CuratedReleased(from = "2014-01-01"),
                    rating = CuratedRatingRange(7.5, null),
                    votesMin = 5000,
                ),
                count = 6,
                arr = CuratedListArr(enabled = true, monitor = "movieOnly", false),
                arrStatus = CuratedListArrStatus(
                    state = CuratedListArrStatus.State.VERIFIED, importListId = 4, null,
                    checkedAt = nowSeconds() - 1800,
                ),
            ),
            list(
                id = "demo-drama",
                name = "Prestige drama",
                filter = CuratedListFilter(
                    mediaType = CuratedMediaType.TV,
                    genres = CuratedIDFilter(include = listOf(18, 10765), emptyList(), match = CuratedMatch.ANY),
                    votesMin = 1000,
                ),
                count = 5,
            ),
        )

    /**
     * The parameter order differs from the constructor's: id goes first and rank second, so every
     * call here passes rank first.
     */
    private fun item(
        rank: Int, id: Int, title: String, year: Int, poster: String?,
        media: CuratedMediaType,
    ) = CuratedListItem(id, rank, title, year, null, poster, null, media)

    /**
     * Built once on first access and reused afterwards; the keys must match the ids used in lists.
     */
    val items: Map<String, List<CuratedListItem>> by lazy {
        val movies = CuratedMediaType.MOVIE
        val tv = CuratedMediaType.TV
        // The acclaimed list has six movie rows ranked 1 to 6, and the drama list has five TV rows
        // ranked 1 to 5.
        mapOf(
            "demo-acclaimed" to listOf(
                item(1, 157336, "Interstellar", 2014, "/gEU2QniE6E77NI6lCU6MxlNBvIx.jpg", movies),
                item(2, 872585, "Oppenheimer", 2023, "/8Gxv8gSFCU0XGDykEGv7zR1n2ua.jpg", movies),
                item(3, 693134, "Dune: Part Two", 2024, "/8b8R8l88Qje9dn9OE8PY05Nxl1X.jpg", movies),
                item(4, 361743, "Top Gun: Maverick", 2022, "/n0YuM4f5lvGAP6MAW2kBIzugXnc.jpg", movies),
                item(5, 414906, "The Batman", 2022, "/74xTEgt7R36Fpooo50r9T25onhq.jpg", movies),
                item(6, 603692, "John Wick: Chapter 4", 2023, "/vZloFAK7NmvMGKE7VkF5UHaz0I.jpg", movies),
            ),
            "demo-drama" to listOf(
                item(1, 1396, "Breaking Bad", 2008, "/ztkUQFLlC19CCMYHW9o1zWhJRNq.jpg", tv),
                item(2, 95396, "Severance", 2022, "/pPHpeI2X1qEd1CS1SeyrdhZ4qnT.jpg", tv),
                item(3, 100088, "The Last of Us", 2023, "/uKvVjHNqB5VmOrdxqAt2F7J78ED.jpg", tv),
                item(4, 94997, "House of the Dragon", 2022, "/7QMsOTMUswlwxJP0rTTZfmz2tX2.jpg", tv),
                item(5, 66732, "Stranger Things", 2016, "/uOOtwVbSr4QDjAGIifLDwpb2Pdl.jpg", tv),
            ),
        )
    }

    /** The demo items plus the long preview list, which reuses the acclaimed rows. */
    val itemsShown: Map<String, List<CuratedListItem>>
        get() = items + ("preview-long" to (items["demo-acclaimed"] ?: emptyList()))

    /**
     * Shared by both branches of certifications, so GB gets the same codes for movies and TV.
     */
    private val gbCertifications = listOf("U", "PG", "12A", "12", "15", "18", "R18")

    /** Rating certifications per region for the given media type. */
    fun certifications(media: CuratedMediaType): Map<String, List<String>> =
        if (media == CuratedMediaType.MOVIE) {
            // Only the US list depends on the media type.
            mapOf("US" to listOf("G", "PG", "PG-13", "R", "NC-17"),
                "GB" to gbCertifications)
        } else {
            // Any media type other than MOVIE lands here and gets the TV codes.
            mapOf("US" to listOf("TV-Y", "TV-Y7", "TV-G", "TV-PG", "TV-14", "TV-MA"),
                "GB" to gbCertifications)
        }

    /**
     * Turns each id and label pair into an option without a detail.
     */
    private fun options(vararg rows: Pair<Int, String>) =
        rows.map { CuratedOption(it.first, it.second) }

    /**
     * Like options(), but the third value of each triple becomes the option's detail, such as a
     * country code or a department.
     */
    private fun detailed(vararg rows: Triple<Int, String, String?>) =
        rows.map { CuratedOption(it.first, it.second, detail = it.third) }

    /**
     * The genre ids used in previewLong (28, 12, 16, 80, 99, 37) all appear in this list.
     */
    val movieGenres = options(
        28 to "Action", 12 to "Adventure", 16 to "Animation", 35 to "Comedy", 80 to "Crime",
        99 to "Documentary", 18 to "Drama", 10751 to "Family", 14 to "Fantasy", 36 to "History",
        27 to "Horror", 10402 to "Music", 9648 to "Mystery", 10749 to "Romance",
        878 to "Science Fiction", 10770 to "TV Movie", 53 to "Thriller", 10752 to "War",
        37 to "Western",
    )

    /**
     * The drama list's genre ids, 18 and 10765, match the "Drama" and "Sci-Fi & Fantasy" entries
     * here.
     */
    val tvGenres = options(
        10759 to "Action & Adventure", 16 to "Animation", 35 to "Comedy", 80 to "Crime",
        99 to "Documentary", 18 to "Drama", 10751 to "Family", 10762 to "Kids",
        9648 to "Mystery", 10763 to "News", 10764 to "Reality", 10765 to "Sci-Fi & Fantasy",
        10766 to "Soap", 10767 to "Talk", 10768 to "War & Politics", 37 to "Western",
    )

    val keywords = options(
        4379 to "time travel", 4565 to "dystopia", 818 to "based on novel or book",
        10051 to "heist", 9882 to "space", 9715 to "superhero", 207317 to "christmas",
        12377 to "zombie", 9951 to "alien",
    )

    /**
     * The detail here holds a two-letter country code.
     */
    val companies = detailed(
        Triple(41077, "A24", "US"),
        Triple(3, "Pixar", "US"),
        Triple(174, "Warner Bros. Pictures", "US"),
        Triple(10342, "Studio Ghibli", "JP"),
        Triple(420, "Marvel Studios", "US"),
        Triple(33, "Universal Pictures", "US"),
    )

    /**
     * The detail here holds a department name. Several names start with "Christopher", so a search
     * by that prefix returns more than one match.
     */
    val people = detailed(
        Triple(525, "Christopher Nolan", "Directing"),
        Triple(4690, "Christopher Walken", "Acting"),
        Triple(290, "Christopher Plummer", "Acting"),
        Triple(1062, "Christopher Lloyd", "Acting"),
        Triple(137427, "Denis Villeneuve", "Directing"),
        Triple(500, "Tom Cruise", "Acting"),
        Triple(505710, "Zendaya", "Acting"),
        Triple(1373737, "Florence Pugh", "Acting"),
        Triple(6193, "Leonardo DiCaprio", "Acting"),
        Triple(138, "Quentin Tarantino", "Directing"),
    )

    /**
     * Network options are listed in alphabetical order of their labels.
     */
    val networks = options(
        2 to "ABC", 174 to "AMC", 2552 to "Apple TV", 56 to "Cartoon Network", 16 to "CBS",
        54 to "Disney Channel", 281 to "Disney Junior", 2739 to "Disney+", 88 to "FX",
        49 to "HBO", 3186 to "HBO Max", 453 to "Hulu", 6 to "NBC", 213 to "Netflix",
        35 to "Nick Jr.", 13 to "Nickelodeon", 4330 to "Paramount+", 14 to "PBS",
        122 to "PBS Kids", 3353 to "Peacock", 1024 to "Prime Video", 67 to "Showtime",
    )

    /**
     * previewLong takes the id 386 from this list.
     */
    val providers = options(
        8 to "Netflix", 9 to "Amazon Prime Video", 350 to "Apple TV", 337 to "Disney Plus",
        15 to "Hulu", 386 to "Peacock Premium", 1899 to "HBO Max",
    )

    /**
     * The given items with their last row dropped and "Mad Max: Fury Road" put in
     * front at rank 0.
     */
    fun previewDirtyAnswer(items: List<CuratedListItem>): List<CuratedListItem> =
        listOf(item(0, 76341, "Mad Max: Fury Road", 2015, null, CuratedMediaType.MOVIE)) +
            items.dropLast(1)

    /** A long keyword list, used by the long preview list. */
    val longListKeywords: List<CuratedOption> = options(
        158718 to "lgbt",
        378 to "prison",
        2673 to "horse",
        3149 to "gangster",
        33722 to "true crime",
        15479 to "fashion",
        5305 to "gambling debt",
        6593 to "stripper",
        10726 to "gang",
        210608 to "1990s",
        246466 to "based on young adult novel",
        17986 to "miscarriage",
        204703 to "father daughter conflict",
        2726 to "therapist",
        502 to "ambush",
        184439 to "divorced parents",
        240315 to "mother daughter relationship",
        209057 to "lost dog",
        186894 to "scam artist",
        703 to "detective",
        1568 to "undercover",
        3262 to "surgeon",
        13027 to "wedding",
        15162 to "dog",
    )

    /** A movie list that sets many filter kinds at once, including the long keyword list. */
    val previewLong: CuratedList
        get() {
            // Each local names a genre id from movieGenres. Together they make the calls below
            // read by genre rather than by number.
            val action = 28
            val adventure = 12
            val animation = 16
            val crime = 80
            val documentary = 99
            val western = 37
            // This id matches the "Peacock Premium" entry in providers. It goes in the second list
            // of providers while the first list stays empty.
            val peacockPremium = 386
            // Passed as the filter's language value.
            val en = "en"
            // A getter, so every read builds a new list with fresh timestamps. Its count of 6
            // matches the six acclaimed rows that itemsShown returns under this id. All 24
            // longListKeywords ids go into the second keyword list, while the include list stays
            // empty.
            return list(
                id = "preview-long", name = "Movies - Action / Adventure",
                filter = CuratedListFilter(
                    mediaType = CuratedMediaType.MOVIE,
                    genres = CuratedIDFilter(
                        include = listOf(action, adventure, animation, crime),
                        listOf(documentary, western),
                        match = CuratedMatch.ANY,
                    ),
                    keywords = CuratedIDFilter(
                        include = emptyList(),
                        longListKeywords.map { it.id },
                        match = CuratedMatch.ANY,
                    ),
                    providers = CuratedProviderFilter(emptyList(), listOf(peacockPremium), region = "US"),
                    language = en,
                    runtime = CuratedRuntimeRange(min = 60, null),
                    released = CuratedReleased(withinDays = 180),
                ),
                count = 6,
            ).copy(lastAdded = 2, lastRemoved = 1)
        }
}
