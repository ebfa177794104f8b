package ai.zallavel.core.feedback

/**
 * A Windows description built from the registry rather than from `os.name` alone.
 *
 * The build number in the registry tells Windows 11 apart from Windows 10.
 */
object WindowsVersion {
    /** The key the describer reads; the query side passes it to `reg query`. */
    const val REGISTRY_KEY = "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion"

    /** First build that is Windows 11. */
    private const val FIRST_WINDOWS_11_BUILD = 22_000

    /** One indented value line of `reg query` output: name, type and value. */
    private val valueLine = Regex("""^\s+(\S+)\s+(REG_SZ|REG_DWORD|REG_EXPAND_SZ)\s+(.*?)\s*$""")

    /**
     * Values keyed by name, with REG_DWORDs kept as decimal text. Subkeys don't match and fall away: nothing the
     * describer reads lives one level down.
     */
    fun parseRegistry(output: String): Map<String, String> =
        buildMap {
            for (line in output.lineSequence()) {
                // Headers, blank lines, subkeys and other value types such as REG_BINARY fail the
                // pattern and are skipped.
                val match = valueLine.find(line) ?: continue
                val (name, type, raw) = match.destructured
                val value = when (type) {
                    "REG_DWORD" -> (raw.removePrefix("0x").toLongOrNull(16) ?: continue).toString()
                    else -> raw
                }
                put(name, value)
            }
        }

    fun describe(osName: String, osVersion: String, registry: Map<String, String>): String {
        val fallback = "$osName $osVersion".trim()
        if (!osName.startsWith("Windows")) return fallback
        // CurrentBuildNumber is preferred, with CurrentBuild as the fallback; a missing or
        // non-numeric build leaves only the os.name text.
        val build = (registry["CurrentBuildNumber"] ?: registry["CurrentBuild"])
            ?.toIntOrNull() ?: return fallback
        // Build 22000 and up is reported as Windows 11 whatever os.name says, since os.name alone
        // may not tell the two apart.
        val products = if (build >= FIRST_WINDOWS_11_BUILD) "Windows 11" else osName
        val feature = (registry["DisplayVersion"] ?: registry["ReleaseId"])?.takeIf { it.isNotBlank() }
        val revision = listOfNotNull(osVersion.takeIf { it.isNotBlank() }, build.toString(), registry["UBR"])
        // With osVersion "10.0", build 22631, DisplayVersion "23H2" and UBR "3007" this gives
        // "Windows 11 23H2 (10.0.22631.3007)".
        return listOfNotNull(products, feature, "(${revision.joinToString(".")})").joinToString(" ")
    }
}
