/*
 * Turns a MediaContainer response, sent as either JSON or XML, into nested Kotlin maps and lists.
 * parse tries JSON first and falls back to hardened XML parsing. parseJson takes only the JSON
 * path and returns null instead of an empty map.
 */
package ai.zallavel.core.media.plex

import java.io.ByteArrayInputStream
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Element

internal object PlexMediaContainer {
    // Parser with DOCTYPE declarations and entity expansion disabled.
    internal fun secureXmlDocument(bytes: ByteArray): Document =
        DocumentBuilderFactory.newInstance().run {
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            // Not every parser implementation knows this feature, and setFeature then throws, so
            // that failure is ignored and the other settings still apply.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            isExpandEntityReferences = false
            newDocumentBuilder().parse(ByteArrayInputStream(bytes))
        }

    fun parse(bytes: ByteArray): Map<String, Any?> {
        val text = bytes.toString(Charsets.UTF_8)
        val json = runCatching { JSONObject(text) }.getOrNull()
        val container = json?.opt("MediaContainer") as? JSONObject
        // JSON without a MediaContainer object falls through to XML, where malformed input throws
        // instead of giving an empty map.
        if (container != null) {
            return toMap(container)
        }

        val root = secureXmlDocument(bytes).documentElement ?: return emptyMap()
        return if (root.nodeName == "MediaContainer") root.toMap() else emptyMap()
    }

    fun parseJson(bytes: ByteArray): Map<String, Any?>? =
        runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }
            .getOrNull()
            ?.opt("MediaContainer")
            ?.let { it as? JSONObject }
            ?.let { toMap(it) }

    // Attributes become entries; child elements are grouped into lists by tag name.
    private fun Element.toMap(): Map<String, Any?> {
        val out = linkedMapOf<String, Any?>()
        for (i in 0 until attributes.length) {
            val attribute = attributes.item(i)
            attribute.nodeValue?.let { out[attribute.nodeName] = it.numberOrString() }
        }
        val child = linkedMapOf<String, MutableList<Map<String, Any?>>>()
        for (i in 0 until childNodes.length) {
            val node = childNodes.item(i)
            if (node is Element) child.getOrPut(node.nodeName) { mutableListOf() }.add(node.toMap())
        }
        // Child lists are added last, so a child tag named like an attribute replaces it. For
        // example, <Video title="x"><Media/><Media/></Video> gives {title=x, Media=[{}, {}]}, and
        // text content is dropped.
        out.putAll(child)
        return out
    }

    private fun String.numberOrString(): Any {
        val number = toLongOrNull() ?: return this
        // "42" becomes Int 42, "3000000000" stays a Long, and "1.5" or "abc" stay strings.
        return if (number in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) number.toInt() else number
    }

    fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { toKotlin(json.opt(it)) }

    fun toKotlin(value: Any?): Any? = when (value) {
        // JSONObject.NULL maps to Kotlin null, and nested objects and arrays are converted
        // recursively.
        JSONObject.NULL, null -> null
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { toKotlin(value.opt(it)) }
        else -> value
    }
}
