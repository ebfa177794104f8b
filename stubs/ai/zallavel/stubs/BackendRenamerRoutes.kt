/*
 * Stand-in for the backend's AI renamer jobs (`POST v1/renamer/openai/chat_async`,
 * `GET v1/renamer/jobs/{id}`, `POST v1/renamer/jobs/{id}/cancel`), which the OpenAI client submits
 * prompts to and polls. Instead of a model, the answers come from plain rules over the file names
 * in the prompt's variables. Jobs live in memory: a job is queued on submit, answered on its first
 * poll, and a canceled job stays canceled.
 */
package ai.zallavel.stubs

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** One submitted job and what the polls report. */
private class RenamerJob(val id: String, val template: String, val variables: JSONObject) {
    var status = "queued"
    var content: String? = null
    var errorMessage: String? = null
}

/** The AI renamer job routes; see the file header. */
fun BackendStub.installRenamerRoutes() {
    val jobs = state("renamer.jobs") { LinkedHashMap<String, RenamerJob>() }
    route("POST", "v1/renamer/openai/chat_async") { call ->
        val body = call.json()
        val template = body.optString("template").ifBlank { refuse(422, "template required") }
        val job = RenamerJob(UUID.randomUUID().toString(), template, body.optJSONObject("variables") ?: JSONObject())
        jobs[job.id] = job
        reply(202, JSONObject().put("jobId", job.id).put("status", job.status))
    }
    route("GET", "v1/renamer/jobs/{id}") { call ->
        val job = jobs[call.params.getValue("id")] ?: refuse(404, "Job not found")
        if (job.status == "queued" || job.status == "running") {
            val answer = RenamerRules.answer(job.template, job.variables)
            if (answer == null) {
                job.status = "failed"
                job.errorMessage = "Unknown template '${job.template}'"
            } else {
                job.status = "succeeded"
                job.content = answer.toString()
            }
        }
        val out = JSONObject().put("jobId", job.id).put("status", job.status)
        job.errorMessage?.let { out.put("errorMessage", it) }
        job.content?.let { content ->
            val message = JSONObject().put("role", "assistant").put("content", content)
            out.put("responseJson", JSONObject().put("choices", JSONArray().put(JSONObject().put("message", message).put("finishReason", "stop"))))
        }
        reply(200, out)
    }
    route("POST", "v1/renamer/jobs/{id}/cancel") { call ->
        val job = jobs[call.params.getValue("id")] ?: refuse(404, "Job not found")
        if (job.status == "queued" || job.status == "running") job.status = "canceled"
        reply(200, JSONObject().put("jobId", job.id).put("status", job.status))
    }
}

/** The rules the stand-in answers with: a release name read the way the prompts ask for. */
object RenamerRules {
    private val seasonEpisode = Regex("""(?i)\bS(\d{1,2})[ ._-]?E(\d{1,4})(?:-?E(\d{1,4}))?""")
    private val crossed = Regex("""(?i)\b(\d{1,2})x(\d{2,3})\b""")
    private val year = Regex("""(?<![0-9])(19\d{2}|20\d{2})(?![0-9])""")
    private val animeEpisode = Regex("""\s-\s(\d{1,4})(?:v\d)?(?=[\s\[(.]|$)""")
    private val resolution = Regex("""(?i)\b(480p|576p|720p|1080p|2160p)\b""")

    /** One file name read as the classify-normalize prompt asks. */
    fun normalize(filename: String): JSONObject {
        val stem = filename.substringBeforeLast('.', filename).let { if (filename.endsWith(".")) filename else it }
        val fansub = stem.startsWith("[")
        val body = if (fansub) stem.substringAfter(']').trim() else stem
        val out = JSONObject().put("inputFilename", filename)
        val se = seasonEpisode.find(body) ?: crossed.find(body)
        val anime = if (se == null && fansub) animeEpisode.find(body) else null
        val y = year.find(body)
        val cut = listOfNotNull(se?.range?.first, anime?.range?.first, y?.range?.first).minOrNull() ?: body.length
        val title = clean(body.substring(0, cut))
        out.put("canonicalTitle", if (title.isEmpty()) JSONObject.NULL else title)
        out.put("year", y?.value ?: JSONObject.NULL)
        when {
            se != null -> {
                out.put("category", if (fansub) "ANIME_SERIES" else "SERIES")
                out.put("season", se.groupValues[1].toInt())
                out.put("episodeStart", se.groupValues[2].toInt())
                out.put("episodeEnd", se.groupValues.getOrNull(3)?.toIntOrNull() ?: JSONObject.NULL)
            }
            anime != null -> {
                out.put("category", "ANIME_SERIES")
                out.put("season", JSONObject.NULL)
                out.put("episodeStart", anime.groupValues[1].toInt())
                out.put("episodeEnd", JSONObject.NULL)
            }
            title.isEmpty() -> out.put("category", "UNKNOWN")
            else -> out.put("category", "MOVIE")
        }
        out.put("episodeTitle", JSONObject.NULL)
        return out
    }

    /** The content for a prompt [template], or null for a template the stand-in does not know. */
    fun answer(template: String, variables: JSONObject): JSONObject? = when (template) {
        "classify_normalize" -> {
            val names = variables.optJSONArray("filenames") ?: JSONArray()
            JSONObject().put("results", JSONArray((0 until names.length()).map { normalize(names.getString(it)) }))
        }
        "legacy_parse" -> {
            val n = normalize(variables.optString("filename"))
            val series = n.optString("category") != "MOVIE"
            JSONObject()
                .put("title", n.opt("canonicalTitle").takeIf { it != JSONObject.NULL } ?: "")
                .put("year", n.opt("year"))
                .put("type", if (series) "series" else "movie")
                .put("season", n.opt("season").let { if (it == JSONObject.NULL || it == null) JSONObject.NULL else it.toString() })
                .put("episode", n.opt("episodeStart").let { if (it == JSONObject.NULL || it == null) JSONObject.NULL else it.toString() })
                .put("episodeTitle", JSONObject.NULL)
                .put("isSpecial", false)
                .put("resolution", resolution.find(variables.optString("filename"))?.value ?: JSONObject.NULL)
        }
        "movie_enrichment" -> JSONObject().put("title", clean(variables.optString("query")))
        "acronym_expansion", "title_correction" -> JSONObject().put("title", variables.optString("title", variables.optString("query")))
        else -> null
    }

    private fun clean(text: String): String =
        text.replace('.', ' ').replace('_', ' ').replace(Regex("""\s+"""), " ").trim(' ', '-', '(', '[')
}
