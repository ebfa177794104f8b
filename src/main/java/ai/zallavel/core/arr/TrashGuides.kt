/*
 * Holds fixed lookup tables and settable source URLs for TRaSH Guides custom formats used in
 * Radarr and Sonarr quality profiles. A format name is resolved in two steps: the app's name-to-id
 * map gives the TRaSH id, and that app's score map gives the score. For example, Sonarr "WEB Tier
 * 01" gives "e6258996055b9fbab7e9cb2f75819294", which gives 1_700. The three URL fields are
 * volatile vars whose defaults point at PINNED_COMMIT, and customFormatListingURL reads GITHUB_API
 * on each call. Language codes absent from languageIdMap, and ids such as 21, 25 and 27 that are
 * skipped, give null from a plain Map lookup.
 */
package ai.zallavel.core.arr

/**
 * TRaSH Guides source locations, pinned to a single commit, plus the
 * custom-format score and id tables used for Radarr and Sonarr quality profiles.
 */
object TrashGuides {

    /** Commit of the TRaSH Guides repository that all URLs below point at. */
    const val PINNED_COMMIT: String = "59adea09a5fbb1b7a71979589fd87f2e92f0f399"
    /**
     * Raw file base at the pinned commit, so downloaded JSON stays the same when the upstream
     * branch moves. Paths under docs/json are appended to it, for example
     * "$BASE_URL/radarr/cf/<name>.json". Settable so the start can point the guides at a
     * local server.
     */
    @Volatile
    var BASE_URL: String =
        "https://raw.githubusercontent.com/TRaSH-Guides/Guides/$PINNED_COMMIT/docs/json"
    /**
     * Base of the GitHub contents API for docs/json. Unlike BASE_URL, its default has no commit in
     * the path, so the pin comes only from the ref query that customFormatListingURL appends. For
     * example, servicePath "sonarr" yields ".../contents/docs/json/sonarr/cf?ref=" followed by
     * PINNED_COMMIT. That function inserts its own slash, so a replacement value should not end in
     * one, or the URL gets a double slash. Being volatile, a new value set on one thread is seen
     * by the next call on any other thread.
     */
    @Volatile
    var GITHUB_API: String =
        "https://api.github.com/repos/TRaSH-Guides/Guides/contents/docs/json"
    /**
     * Git trees API URL for the whole repository at the pinned commit. The recursive=1 query asks
     * GitHub to list nested paths in one response rather than only the top level, and GitHub flags
     * the result as truncated when a tree is too large to return in full. The default is built
     * once, when the object is first initialized. Because PINNED_COMMIT is a compile-time
     * constant, the default always embeds the same commit as BASE_URL's default unless the field
     * is reassigned.
     */
    @Volatile
    var TREE_URL: String =
        "https://api.github.com/repos/TRaSH-Guides/Guides/git/trees/$PINNED_COMMIT?recursive=1"

    // ── Scored CF lookups ──
    //
    // Maps TRaSH CF id → score, one table per app.

    val radarrTrashScores: Map<String, Int> = mapOf(
        // Bluray, Remux and WEB tiers
        "ed27ebfef2f323e964fb1f61391bcb35" to 1800, "c20c8647f2746a1f4c4262b0fbbeeeae" to 1750, "5608c71bcebba0a5e666223bae8c9227" to 1700,
        "4d74ac4c4db0b64bff6ce0cffef99bf0" to 1800, "a58f517a70193f8e578056642178419d" to 1750, "e71939fae578037e7aed3ee219bbe7c1" to 1700,
        "3a3ff47579026e76d6504ebea39390de" to 1950, "9f98181fe5a3fbeb0cc29340da2a468a" to 1900, "8baaf0b3142bf4d94c42a724f034e27a" to 1850,
        "c20f169ef63c5f40c2def54abaf4438e" to 1700, "403816d65392c79236dcb6dd591aeda4" to 1650, "af94e0fe497124d1f9ce732069ec8c3b" to 1600,
        // Repack
        "e7718d7a3ce595f289bfee26adc178f5" to 5, "ae43b294509409a6a13919dedd4764c4" to 6, "5caaaa1c08c1742aa4342d8c4cc463f2" to 7,
        // Unwanted
        "ed38b889b31be83fda192888e2286d83" to -10_000, "e6886871085226c3da1830830146846c" to -10_000, "90a6f9a284dff5103f6346090e6280c8" to -10_000,
        "e204b80c87be9497a8a6eaff48f72905" to -10_000, "dc98083864ea246d05a42df0d05f81cc" to -10_000, "b8cd450cbfa689c0259a01d9e29ba3d6" to -10_000,
        "0a3f082873eb454bde444150b70253cc" to -10_000, "712d74cd88bceb883ee32f773656b1f5" to -10_000, "cae4ca30163749b891686f95532519bd" to -10_000,
        "bfd8eb01832d646a0a89c4deb46f8564" to -10_000,
        // HDR Group
        "493b6d1dbec3c3364c59d7607f7e3405" to 500, "b337d6812e06c200ec9a2d3cfa9d20a7" to 1_000, "caa37d0df9c348912df1fb1d88f9273a" to 100,
        "923b6abef9b17f937fab56cfcf89e1f1" to -10_000,
        // Streaming Service
        "b3b3a6ac74ecbd56bcdbefa4799fb9df" to 0, "df13ed57843877b21ad969184ab6888f" to 0, "40e9380490e748672c2522eaaeb692f7" to 0,
        "cc5e51a9e85a6296ceefe097a77f12f4" to 15, "16622a6911d1ab5d5b8b713d5b0036d4" to 20, "84272245b2988854bfb76a16e60baea5" to 0,
        "509e5f41146e278f9eab1ddaceb34515" to 0, "5763d1b0ce84aff3b21038eea8e9b8ad" to 0, "526d445d4c16214309f0fd2b3be18a89" to 0,
        "e0ec9672be6cac914ffad34a6b077209" to 0, "6a061313d22e51e0f25b7cd4dc065233" to 0, "2a6039655313bf5dab1e43523b62c374" to 20,
        "170b1d363bd8516fbf3a3eb05d4faff6" to 0, "e36a0ba1bc902b26ee40818a1d59b8bd" to 0, "c9fd353f8f5f1baf56dc601c4cb29920" to 0,
        "350e9170619683a55cb9191d0b1ababa" to 0, "44c2b54d7c81c1a442a8b2cabeaef54f" to 0, "c2863d2a50c9acad1fb50e53ece60817" to 0,
        // Misc Group
        "b6832f586342ef70d9c128d40c07b872" to -10_000, "cc444569854e9de0b084ab2b8b1532b2" to -10_000, "ae9b7c9ebde1f3bd336a8cbd1ec4c5e5" to -10_000,
        "7357cf5161efbf8c4d5d0c30b4815ee2" to -10_000, "5c44f52a8714fdd79bb4d98e2673be1f" to -10_000, "f537cf427b64c38c8e36298f657e4828" to 0,
        "9c38ebb7384dada637be8899efa68e6f" to -10_000, "25c12f78430a3a23413652cbd1d48d77" to -10_000, "839bea857ed2c0a8e084f3cbdbd65ecb" to -10_000,
        // Editions
        "570bc9ebecd92723d2d21500f4be314c" to 25, "eca37840c13c6ef2dd0262b141a5482f" to 25, "e0c07d59beb37348e975a930d5e50319" to 25,
        "9d27d9d2181838f76dee150882bdc58c" to 25, "db9b4c4b53d312a3ca5f1378f6440fc9" to 25,
        "957d0f44b592285f26449575e8b1167e" to 125,
        "eecf3a857724171f968a66cb5719e152" to 800, "9f6cbff8cfe4ebbc1bde14c7b7bec0de" to 800,
        // Other
        "0f12c086e289cf966fa5948eac571f44" to 100,
        // Audio formats
        "496f355514737f7d83bf7aa4d24f8169" to 5_000,
        "2f22d89048b01681dde8afe203bf2e95" to 4_500,
        "417804f7f2c4308c1f4c5d380d4c4475" to 3_000,
        "1af239278386be2919e1bcee0bde047e" to 3_000,
        "3cafb66171b47f226146a0770576870f" to 2_750,
        "dcf3ec6938fa32445f590a4da84256cd" to 2_500,
        "a570d4a0e56a2874b64e5bfa55202a1b" to 2_250,
        "e7c2fcae07cbada050a0af3357491d7b" to 2_250,
        "8e109e50e0a0b83a5098b056e13bf6db" to 2_000,
        "185f1dd7264c4562b9022d963ac37424" to 1_750,
        "f9f847ac70a0af62ea4a08280b859636" to 1_500,
        "1c1a4c5e823891c75bc50380a6866f73" to 1_250,
        "240770601cc226190c367ef59aba7463" to 1_000,
        "c2998bd0d90ed5621d8df281e839436e" to 750,
    )

    /**
     * Has the same id-to-score shape as radarrTrashScores but is keyed by Sonarr ids, which differ
     * from the Radarr ids for formats with the same name. For example, "BR-DISK" is
     * "85c61753df5da1fb2aab6f2a47426b09" here but "ed38b889b31be83fda192888e2286d83" in the Radarr
     * tables, so mixing the maps across apps finds no match. Many entries score 0, so only
     * containsKey tells a listed zero from an absent id. Tracing "v0": the name map gives
     * "d2d7b8a9d39413da5f44054080e028a3", which scores -51, the only negative value here other
     * than -10_000.
     */
    @Suppress("MaxLineLength")
    val sonarrTrashScores: Map<String, Int> = mapOf(
        // Unwanted
        "85c61753df5da1fb2aab6f2a47426b09" to -10_000, "9c11cd3f07101cdba90a2d81cf0e56b4" to -10_000,
        "e2315f990da2e2cbfc9fa5b7a6fcfe48" to -10_000, "47435ece6b99a0b477caf360e79ba0bb" to -10_000,
        "fbcb31d8dabd2a319072b84fc0b7249c" to -10_000, "15a05bc7c1a36e2b57fd628f8977e2fc" to -10_000,
        // Repack
        "ec8fa7296b64e8cd390a1600981f3923" to 5, "eb3d5cc0a2be0db205fb823640db6a3c" to 6, "44e7c4de10ae50265753082e5dc76047" to 7,
        // Streaming services
        "d660701077794679fd59e8bdf4ce3a29" to 75, "f67c9ca88f463a48346062e8ad07713f" to 75, "d9e511921c8cedc7282e291b0209cdc5" to 0,
        "77a7b25585c18af08f60b1547bb9b4fb" to 75, "36b72f59f4ea20aad9316f475f2d9fbb" to 75, "89358767a60cc28783cdc3d0be9388a4" to 75,
        "a880d6abc21e7c16884f3ae393f84179" to 75, "7a235133c87f7da4c8cccceca7e3c7a6" to 75, "f6cce30f1733d5c8194222a7507909bb" to 75,
        "0ac24a2a68a9700bcb7eeca8e5cd644c" to 75, "81d1fbf600e2540cee87f3a23f9d3c1c" to 75, "d34870697c9db575f17700212167be23" to 75,
        "c67a75ae4a1715f2bb4d492755ba4195" to 75, "1656adc6d7bb2c8cca6acfb6592db421" to 75, "6eb71887a8db6e783dd398446eb0e65d" to 75,
        "ae58039e1319178e6be73caab5c42166" to 75, "1efe8da11bfd74fbbcd4d8117ddb9213" to 75, "9623c5c9cac8e939c1b9aedd32f640bf" to 75,
        // Streaming services (unscored)
        "fcc09418f67ccaddcf3b641a22c5cfd7" to 0, "bbcaf03147de0f73be2be4a9078dfa03" to 0, "e6e299075e22ac8f541f722254c8350a" to 0,
        "defb0b4c8b3f6a15927c0f14c6e69c94" to 0, "4e9a630db98d5391aec1368a0256e2fe" to 0, "5d9fd1b1e06cd8a475462f40214b7df6" to 0,
        "7be9c0572d8cd4f81785dacf7e85985e" to 0, "dc5f2bb0e0262155b5fedd0f6c5d2b55" to 0,
        // Streaming boosts
        "218e93e5702f44a68ad9e3c6ba87d2f0" to 75, "43b3cf48cb385cd3eac608ee6bca7f09" to 75,
        // WEB Tier 01
        "e6258996055b9fbab7e9cb2f75819294" to 1_700,
        // WEB Tier 02
        "58790d4e2fdcd9733aa7ae68ba2bb503" to 1_650,
        // WEB Tier 03
        "d84935abd3f8556dcd51d4f27e22d0a6" to 1_600,
        // Misc
        "d0c516558625b04b363fa6c5c2c7cfd4" to 1_600, "32b367365729d530ca1c124a0b180c64" to -10_000,
        "82d40da2bc6923f41e14394075dd4b03" to -10_000, "e1a997ddb54e3ecbfe06341ad323c458" to -10_000,
        "06d66ab109d4d2eddb2794d21526d140" to -10_000, "1b3994c551cbb92a2c781af061f4ab44" to 0,
        // HDR Formats
        "505d871304820ba7106b693be6fe4a9e" to 500,
        "7c3a61a9c6cb04f52f1544be6d44a026" to 1_000,
        "0c4b99df9206d2cfac3c05ab897dd62a" to 100,
        "9b27ab6498ec0f31a3353992e19434ca" to -10_000,
        "2016d1676f5ee13a5b7257ff86ac9a93" to -10_000, "83304f261cf516bb208c18c54c0adf97" to -10_000,
        "9b64dff695c2115facf1b6ea59c9bd07" to -10_000,
        // Anime BD Tiers
        "949c16fe0a8147f50ba82cc2df9411c9" to 1_400, "ed7f1e315e000aef424a58517fa48727" to 1_300,
        "096e406c92baa713da4a72d88030b815" to 1_200, "30feba9da3030c5ed1e0f7d610bcadc4" to 1_100,
        "545a76b14ddc349b8b185a6344e28b04" to 1_000, "25d2afecab632b1582eaf03b63055f72" to 900,
        "0329044e3d9137b08502a9f84a7e58db" to 800, "c81bbfb47fed3d5a3ad027d077f889de" to 700,
        // Anime Web Tiers
        "e0014372773c8f0e1bef8824f00c7dc4" to 600, "19180499de5ef2b84b6ec59aae444696" to 500,
        "c27f2ae6a4e82373b0f1da094e2489ad" to 400, "4fd5528a3a8024e6b49f9c67053ea5f3" to 300,
        "29c2a13d091144f63307e4a8ce963a39" to 200, "dc262f88d74c651b12e9d90b39f6c753" to 100,
        // Remux Tiers
        "9965a052eb87b0d10313b1cea89eb451" to 975, "8a1d0c3d7497e741736761a1da866a2e" to 950,
        // Anime misc
        "b4a1b3d705159cdca36d71e57ca86871" to -10_000, "e3515e519f3b1360cbfc17651944354c" to -10_000,
        "418f50b10f1907201b6cfdf881f467b7" to 0, "9c14d194486c4014d422adc64092d794" to -10_000,
        "026d5aadd1a6b4e550b134cb6c72b3ca" to 0, "b2550eb333d27b75833e25b8c2557b38" to 0,
        // Anime streaming services
        "3e0b26604165f463f3e8e192261e7284" to 6, "44a8ee6403071dd7b8a3a8dd3fe8cb20" to 3,
        "1284d18e693de8efe0fe7d6b3e0b9170" to 2, "a370d974bc7b80374de1d9ba7519760b" to 1,
        "d54cd2bf1326287275b56bccedb72ee2" to 1, "7dd31f3dee6d2ef8eeaa156e23c3857e" to 0,
        "4c67ff059210182b59cdd41697b8cb08" to 0, "570b03b3145a25011bf073274a407259" to 0,
        // Anime versions
        "d2d7b8a9d39413da5f44054080e028a3" to -51, "273bd326df95955e1b6c26527d1df89b" to 1,
        "228b8ee9aa0a609463efca874524a6b8" to 2, "0e5833d3af2cc5fa96a0c29cd4477feb" to 3,
        "4fc15eeb8f2f9a749f918217d4234ad8" to 4,
        // Audio formats
        "a50b8a0c62274a7c38b09a9619ba9d86" to 0, "b6fbafa7942952a13e17e2b1152b539a" to 0,
        "dbe00161b08a25ac6154c55f95e6318d" to 0, "63487786a8b01b7f20dd2bc90dd4a477" to 0,
        "4232a509ce60c4e208d13825b7c06264" to 0, "5964f2a8b3be407d083498e4459d05d0" to 0,
        "c1a25cd67b5d2e08287c957b1eb903ec" to 0, "cfa5fbd8f02a86fc55d8d223d06a5e1f" to 0,
        "c429417a57ea8c41d57e6990a8b0033f" to 0, "9d00418ba386a083fbf4d58235fc37ef" to 0,
        "851bd64e04c9374c51102be3dd9ae4cc" to 0,
        // Audio channels
        "bd6dd5e043aa27ff4696a08d011c7d96" to 0, "834e534f103938853ffced4203b53e72" to 0,
        "42cba7e38c7947a6d1d0a62580ee6d62" to 0, "1895195e84767de180653914ce207245" to 0,
        "3fbafa924f361e66fbc6187af82dfa85" to 0, "9fb6d778592c293467437593ef394bf1" to 0,
        "204c8c3e7315bb0ea81332774fa888d6" to 0,
        // Resolutions
        "c99279ee27a154c2f20d1d505cc99e25" to 0, "290078c8b266272a5cc8e251b5e2eb0b" to 0,
        "1bef6c151fa35093015b0bfef18279e5" to 0,
    )

    /** CF name → TRaSH CF id (Sonarr). */
    @Suppress("MaxLineLength")
    val sonarrCFNameToTrashId: Map<String, String> = mapOf(
        "BR-DISK" to "85c61753df5da1fb2aab6f2a47426b09", "LQ" to "9c11cd3f07101cdba90a2d81cf0e56b4",
        "LQ (Release Title)" to "e2315f990da2e2cbfc9fa5b7a6fcfe48", "x265 (HD)" to "47435ece6b99a0b477caf360e79ba0bb",
        "Extras" to "fbcb31d8dabd2a319072b84fc0b7249c", "AV1" to "15a05bc7c1a36e2b57fd628f8977e2fc",
        "Repack/Proper" to "ec8fa7296b64e8cd390a1600981f3923", "Repack2" to "eb3d5cc0a2be0db205fb823640db6a3c",
        "Repack3" to "44e7c4de10ae50265753082e5dc76047",
        "AMZN" to "d660701077794679fd59e8bdf4ce3a29", "ATVP" to "f67c9ca88f463a48346062e8ad07713f",
        "ATV" to "d9e511921c8cedc7282e291b0209cdc5", "CC" to "77a7b25585c18af08f60b1547bb9b4fb",
        "DCU" to "36b72f59f4ea20aad9316f475f2d9fbb", "DSNP" to "89358767a60cc28783cdc3d0be9388a4",
        "HMAX" to "a880d6abc21e7c16884f3ae393f84179", "HBO" to "7a235133c87f7da4c8cccceca7e3c7a6",
        "HULU" to "f6cce30f1733d5c8194222a7507909bb", "iT" to "0ac24a2a68a9700bcb7eeca8e5cd644c",
        "MAX" to "81d1fbf600e2540cee87f3a23f9d3c1c", "NF" to "d34870697c9db575f17700212167be23",
        "PMTP" to "c67a75ae4a1715f2bb4d492755ba4195", "PCOK" to "1656adc6d7bb2c8cca6acfb6592db421",
        "PLAY" to "6eb71887a8db6e783dd398446eb0e65d", "SHO" to "ae58039e1319178e6be73caab5c42166",
        "STAN" to "1efe8da11bfd74fbbcd4d8117ddb9213", "SYFY" to "9623c5c9cac8e939c1b9aedd32f640bf",
        "ALL4" to "fcc09418f67ccaddcf3b641a22c5cfd7", "4OD" to "bbcaf03147de0f73be2be4a9078dfa03",
        "AUBC" to "e6e299075e22ac8f541f722254c8350a", "CBC" to "defb0b4c8b3f6a15927c0f14c6e69c94",
        "CRAV" to "4e9a630db98d5391aec1368a0256e2fe", "FLUX" to "5d9fd1b1e06cd8a475462f40214b7df6",
        "FOD" to "7be9c0572d8cd4f81785dacf7e85985e", "DSCP" to "dc5f2bb0e0262155b5fedd0f6c5d2b55",
        "HD Streaming Boost" to "218e93e5702f44a68ad9e3c6ba87d2f0",
        "UHD Streaming Boost" to "43b3cf48cb385cd3eac608ee6bca7f09",
        "WEB Tier 01" to "e6258996055b9fbab7e9cb2f75819294", "WEB Tier 02" to "58790d4e2fdcd9733aa7ae68ba2bb503",
        "WEB Tier 03" to "d84935abd3f8556dcd51d4f27e22d0a6", "WEB Scene" to "d0c516558625b04b363fa6c5c2c7cfd4",
        "Bad Dual Groups" to "32b367365729d530ca1c124a0b180c64",
        "No-RlsGroup" to "82d40da2bc6923f41e14394075dd4b03",
        "Obfuscated" to "e1a997ddb54e3ecbfe06341ad323c458", "Retags" to "06d66ab109d4d2eddb2794d21526d140",
        "Scene" to "1b3994c551cbb92a2c781af061f4ab44",
        "HDR" to "505d871304820ba7106b693be6fe4a9e", "DV Boost" to "7c3a61a9c6cb04f52f1544be6d44a026",
        "HDR10+ Boost" to "0c4b99df9206d2cfac3c05ab897dd62a",
        "DV (w/o HDR fallback)" to "9b27ab6498ec0f31a3353992e19434ca",
        "SDR" to "2016d1676f5ee13a5b7257ff86ac9a93", "SDR (no WEBDL)" to "83304f261cf516bb208c18c54c0adf97",
        "x265 (no HDR/DV)" to "9b64dff695c2115facf1b6ea59c9bd07",
        "Anime BD Tier 01" to "949c16fe0a8147f50ba82cc2df9411c9",
        "Anime BD Tier 02" to "ed7f1e315e000aef424a58517fa48727",
        "Anime BD Tier 03" to "096e406c92baa713da4a72d88030b815",
        "Anime BD Tier 04" to "30feba9da3030c5ed1e0f7d610bcadc4",
        "Anime BD Tier 05" to "545a76b14ddc349b8b185a6344e28b04",
        "Anime BD Tier 06" to "25d2afecab632b1582eaf03b63055f72",
        "Anime BD Tier 07" to "0329044e3d9137b08502a9f84a7e58db",
        "Anime BD Tier 08" to "c81bbfb47fed3d5a3ad027d077f889de",
        "Anime Web Tier 01" to "e0014372773c8f0e1bef8824f00c7dc4",
        "Anime Web Tier 02" to "19180499de5ef2b84b6ec59aae444696",
        "Anime Web Tier 03" to "c27f2ae6a4e82373b0f1da094e2489ad",
        "Anime Web Tier 04" to "4fd5528a3a8024e6b49f9c67053ea5f3",
        "Anime Web Tier 05" to "29c2a13d091144f63307e4a8ce963a39",
        "Anime Web Tier 06" to "dc262f88d74c651b12e9d90b39f6c753",
        "Remux Tier 01" to "9965a052eb87b0d10313b1cea89eb451", "Remux Tier 02" to "8a1d0c3d7497e741736761a1da866a2e",
        "Anime Raws" to "b4a1b3d705159cdca36d71e57ca86871",
        "Anime LQ Groups" to "e3515e519f3b1360cbfc17651944354c",
        "Anime Dual Audio" to "418f50b10f1907201b6cfdf881f467b7",
        "Dubs Only" to "9c14d194486c4014d422adc64092d794",
        "Uncensored" to "026d5aadd1a6b4e550b134cb6c72b3ca",
        "10bit" to "b2550eb333d27b75833e25b8c2557b38",
        "CR" to "3e0b26604165f463f3e8e192261e7284", "VRV" to "44a8ee6403071dd7b8a3a8dd3fe8cb20",
        "FUNi" to "1284d18e693de8efe0fe7d6b3e0b9170", "ABEMA" to "a370d974bc7b80374de1d9ba7519760b",
        "ADN" to "d54cd2bf1326287275b56bccedb72ee2", "B-Global" to "7dd31f3dee6d2ef8eeaa156e23c3857e",
        "Bilibili" to "4c67ff059210182b59cdd41697b8cb08", "HIDIVE" to "570b03b3145a25011bf073274a407259",
        "v0" to "d2d7b8a9d39413da5f44054080e028a3", "v1" to "273bd326df95955e1b6c26527d1df89b",
        "v2" to "228b8ee9aa0a609463efca874524a6b8", "v3" to "0e5833d3af2cc5fa96a0c29cd4477feb",
        "v4" to "4fc15eeb8f2f9a749f918217d4234ad8",
        "AAC" to "a50b8a0c62274a7c38b09a9619ba9d86", "ATMOS (undefined)" to "b6fbafa7942952a13e17e2b1152b539a",
        "DD" to "dbe00161b08a25ac6154c55f95e6318d", "DD+" to "63487786a8b01b7f20dd2bc90dd4a477",
        "DD+ ATMOS" to "4232a509ce60c4e208d13825b7c06264", "DTS" to "5964f2a8b3be407d083498e4459d05d0",
        "DTS-ES" to "c1a25cd67b5d2e08287c957b1eb903ec", "DTS-HD HRA" to "cfa5fbd8f02a86fc55d8d223d06a5e1f",
        "DTS-HD MA" to "c429417a57ea8c41d57e6990a8b0033f", "DTS X" to "9d00418ba386a083fbf4d58235fc37ef",
        "FLAC" to "851bd64e04c9374c51102be3dd9ae4cc",
        "1.0 Mono" to "bd6dd5e043aa27ff4696a08d011c7d96", "2.0 Stereo" to "834e534f103938853ffced4203b53e72",
        "3.0 Sound" to "42cba7e38c7947a6d1d0a62580ee6d62", "4.0 Sound" to "1895195e84767de180653914ce207245",
        "5.1 Surround" to "3fbafa924f361e66fbc6187af82dfa85", "6.1 Surround" to "9fb6d778592c293467437593ef394bf1",
        "7.1 Surround" to "204c8c3e7315bb0ea81332774fa888d6",
        "720p" to "c99279ee27a154c2f20d1d505cc99e25", "1080p" to "290078c8b266272a5cc8e251b5e2eb0b",
        "2160p" to "1bef6c151fa35093015b0bfef18279e5",
    )

    /** CF name → TRaSH CF id (Radarr). */
    val radarrCFNameToTrashId: Map<String, String> = mapOf(
        "HD Bluray Tier 01" to "ed27ebfef2f323e964fb1f61391bcb35", "HD Bluray Tier 02" to "c20c8647f2746a1f4c4262b0fbbeeeae",
        "HD Bluray Tier 03" to "5608c71bcebba0a5e666223bae8c9227", "UHD Bluray Tier 01" to "4d74ac4c4db0b64bff6ce0cffef99bf0",
        "UHD Bluray Tier 02" to "a58f517a70193f8e578056642178419d", "UHD Bluray Tier 03" to "e71939fae578037e7aed3ee219bbe7c1",
        "Remux Tier 01" to "3a3ff47579026e76d6504ebea39390de", "Remux Tier 02" to "9f98181fe5a3fbeb0cc29340da2a468a",
        "Remux Tier 03" to "8baaf0b3142bf4d94c42a724f034e27a", "WEB Tier 01" to "c20f169ef63c5f40c2def54abaf4438e",
        "WEB Tier 02" to "403816d65392c79236dcb6dd591aeda4", "WEB Tier 03" to "af94e0fe497124d1f9ce732069ec8c3b",
        "Repack/Proper" to "e7718d7a3ce595f289bfee26adc178f5", "Repack2" to "ae43b294509409a6a13919dedd4764c4",
        "Repack3" to "5caaaa1c08c1742aa4342d8c4cc463f2",
        "BR-DISK" to "ed38b889b31be83fda192888e2286d83",
        "Generated Dynamic HDR" to "e6886871085226c3da1830830146846c",
        "LQ" to "90a6f9a284dff5103f6346090e6280c8", "LQ (Release Title)" to "e204b80c87be9497a8a6eaff48f72905",
        "x265 (HD)" to "dc98083864ea246d05a42df0d05f81cc", "3D" to "b8cd450cbfa689c0259a01d9e29ba3d6",
        "Extras" to "0a3f082873eb454bde444150b70253cc", "Sing-Along Versions" to "712d74cd88bceb883ee32f773656b1f5",
        "AV1" to "cae4ca30163749b891686f95532519bd", "Upscaled" to "bfd8eb01832d646a0a89c4deb46f8564",
        "HDR" to "493b6d1dbec3c3364c59d7607f7e3405",
        "DV Boost" to "b337d6812e06c200ec9a2d3cfa9d20a7",
        "HDR10+ Boost" to "caa37d0df9c348912df1fb1d88f9273a",
        "DV (w/o HDR fallback)" to "923b6abef9b17f937fab56cfcf89e1f1",
        "AMZN" to "b3b3a6ac74ecbd56bcdbefa4799fb9df", "ATV" to "df13ed57843877b21ad969184ab6888f",
        "ATVP" to "40e9380490e748672c2522eaaeb692f7", "BCORE" to "cc5e51a9e85a6296ceefe097a77f12f4",
        "CRiT" to "16622a6911d1ab5d5b8b713d5b0036d4", "DSNP" to "84272245b2988854bfb76a16e60baea5",
        "HBO" to "509e5f41146e278f9eab1ddaceb34515", "HMAX" to "5763d1b0ce84aff3b21038eea8e9b8ad",
        "Hulu" to "526d445d4c16214309f0fd2b3be18a89", "iT" to "e0ec9672be6cac914ffad34a6b077209",
        "MAX" to "6a061313d22e51e0f25b7cd4dc065233", "MA" to "2a6039655313bf5dab1e43523b62c374",
        "NF" to "170b1d363bd8516fbf3a3eb05d4faff6", "PMTP" to "e36a0ba1bc902b26ee40818a1d59b8bd",
        "PCOK" to "c9fd353f8f5f1baf56dc601c4cb29920", "PLAY" to "350e9170619683a55cb9191d0b1ababa",
        "ROKU" to "44c2b54d7c81c1a442a8b2cabeaef54f", "STAN" to "c2863d2a50c9acad1fb50e53ece60817",
        "Bad Dual Groups" to "b6832f586342ef70d9c128d40c07b872",
        "Black and White Editions" to "cc444569854e9de0b084ab2b8b1532b2",
        "No-RlsGroup" to "ae9b7c9ebde1f3bd336a8cbd1ec4c5e5",
        "Obfuscated" to "7357cf5161efbf8c4d5d0c30b4815ee2", "Retags" to "5c44f52a8714fdd79bb4d98e2673be1f",
        "Scene" to "f537cf427b64c38c8e36298f657e4828",
        "SDR" to "9c38ebb7384dada637be8899efa68e6f", "SDR (no WEBDL)" to "25c12f78430a3a23413652cbd1d48d77",
        "x265 (no HDR/DV)" to "839bea857ed2c0a8e084f3cbdbd65ecb",
        "Remaster" to "570bc9ebecd92723d2d21500f4be314c",
        "4K Remaster" to "eca37840c13c6ef2dd0262b141a5482f",
        "Criterion Collection" to "e0c07d59beb37348e975a930d5e50319",
        "Masters of Cinema" to "9d27d9d2181838f76dee150882bdc58c",
        "Vinegar Syndrome" to "db9b4c4b53d312a3ca5f1378f6440fc9",
        "Special Edition" to "957d0f44b592285f26449575e8b1167e",
        "IMAX" to "eecf3a857724171f968a66cb5719e152",
        "IMAX Enhanced" to "9f6cbff8cfe4ebbc1bde14c7b7bec0de",
        "Hybrid" to "0f12c086e289cf966fa5948eac571f44",
        // Audio formats
        "TrueHD ATMOS" to "496f355514737f7d83bf7aa4d24f8169",
        "DTS X" to "2f22d89048b01681dde8afe203bf2e95",
        "ATMOS (undefined)" to "417804f7f2c4308c1f4c5d380d4c4475",
        "DD+ ATMOS" to "1af239278386be2919e1bcee0bde047e",
        "TrueHD" to "3cafb66171b47f226146a0770576870f",
        "DTS-HD MA" to "dcf3ec6938fa32445f590a4da84256cd",
        "FLAC" to "a570d4a0e56a2874b64e5bfa55202a1b",
        "PCM" to "e7c2fcae07cbada050a0af3357491d7b",
        "DTS-HD HRA" to "8e109e50e0a0b83a5098b056e13bf6db",
        "DD+" to "185f1dd7264c4562b9022d963ac37424",
        "DTS-ES" to "f9f847ac70a0af62ea4a08280b859636",
        "DTS" to "1c1a4c5e823891c75bc50380a6866f73",
        "AAC" to "240770601cc226190c367ef59aba7463",
        "DD" to "c2998bd0d90ed5621d8df281e839436e",
    )

    /** Language code → *arr language id. */
    internal val languageIdMap: Map<String, Int> = mapOf(
        "en" to 1, "fr" to 2, "es" to 3, "de" to 4, "it" to 5,
        "da" to 6, "nl" to 7, "ja" to 8, "is" to 9, "zh" to 10,
        "ru" to 11, "pl" to 12, "vi" to 13, "sv" to 14, "nb" to 15,
        "fi" to 16, "tr" to 17, "pt" to 18, "el" to 19, "ko" to 20,
        "hu" to 22, "he" to 23, "cs" to 24, "hi" to 26, "th" to 28,
        "uk" to 29, "ar" to 31, "ro" to 32, "pt-br" to 33, "la-es" to 34,
    )

    /** GitHub contents-API URL listing the custom-format files of [servicePath] at the pinned commit. */
    fun customFormatListingURL(servicePath: String): String =
        "$GITHUB_API/$servicePath/cf?ref=$PINNED_COMMIT"
}
