/*
 * Part of the backend stand-in (BackendStub): an in-memory table of JSON rows keyed by id, owned
 * by the user in `added_by_user_id`, with the deletion log the delta reads ("deleted since") need.
 */
package ai.zallavel.stubs

import org.json.JSONArray
import org.json.JSONObject

/** Rows as the clients sent them, by id; [userField] names the owner. Not thread-safe: BackendStub serialises calls. */
class RecordTable(val name: String, private val userField: String = "added_by_user_id") {
    private val rows = LinkedHashMap<String, JSONObject>()
    private val deleted = ArrayList<Pair<Double, JSONObject>>()

    val size: Int get() = rows.size

    fun upsert(row: JSONObject, id: String = row.getString("id")): Boolean {
        val isNew = !rows.containsKey(id)
        if (!row.has("last_modified")) row.put("last_modified", now())
        // The server's own receive time orders the delta reads.
        row.put("server_modified", now())
        rows[id] = row
        return isNew
    }

    operator fun get(id: String): JSONObject? = rows[id]
    fun all(): List<JSONObject> = rows.values.toList()

    fun remove(id: String): JSONObject? = rows.remove(id)?.also { deleted.add(now() to it) }

    fun removeWhere(predicate: (JSONObject) -> Boolean): Int {
        val gone = rows.filterValues(predicate).keys.toList()
        gone.forEach { remove(it) }
        return gone.size
    }

    /** The users' rows whose [sinceField] (the server's receive time by default) is after [since], oldest first, paged. */
    fun list(
        userIds: Collection<String>,
        since: Double? = null,
        limit: Int = Int.MAX_VALUE,
        offset: Int = 0,
        sinceField: String = "server_modified",
    ): List<JSONObject> =
        rows.values.asSequence()
            .filter { userIds.isEmpty() || it.optString(userField) in userIds }
            .filter { since == null || it.optDouble(sinceField) >= since }
            .sortedBy { it.optDouble(sinceField) }
            .drop(offset).take(limit).toList()

    /** Rows of [userIds] deleted after [since]. */
    fun deletedSince(userIds: Collection<String>, since: Double): List<JSONObject> =
        deleted.filter { (at, row) -> at >= since && row.optString(userField) in userIds }.map { it.second }

    /** Moves the rows of [from] to [to]; the number moved. */
    fun reassign(from: String, to: String): Int {
        val moving = rows.values.filter { it.optString(userField) == from }
        moving.forEach { it.put(userField, to).put("server_modified", now()) }
        return moving.size
    }

    companion object {
        fun now(): Double = System.currentTimeMillis() / 1000.0
        fun array(rows: List<JSONObject>) = JSONArray(rows.map { JSONObject(it.toString()).apply { remove("server_modified") } })
    }
}

/** Every table the stand-in keeps, so an identity migration can move a user's rows across all. */
fun BackendStub.tables(): MutableMap<String, RecordTable> = state("record.tables") { LinkedHashMap<String, RecordTable>() }

/** The named table, made on first use. */
fun BackendStub.table(name: String, userField: String = "added_by_user_id"): RecordTable =
    tables().getOrPut(name) { RecordTable(name, userField) }
