/*
 * Replays method calls against the plugin through Host, then prints a SHA-256 of each downloaded
 * file. Each non-blank line of the calls file holds a method name, a space and an optional JSON
 * argument. wait idles for that many milliseconds, and resume re-enqueues kept resume data. After
 * the last call it waits for all work to end before hashing.
 */
package example

import downloader.DownloadTask
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, as the README tells: calls from the file named by -Dcalls, one a line. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = Host(print = true)
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = line.substringBefore(' ')
            // With no space the argument is empty and is sent as null, as for a bare "pauseAll".
            val json = line.substringAfter(' ', "")
            val reply = when (method) {
                "wait" -> host.waitUntil(json.toLong()) { false }
                // A parallel download resumes with its paused chunks
                "resume" -> (listOf(json) + host.resumeData.keys.filter { host.tasks[it]!!.contains("\"metaData\":\"$json\"") })
                    .map { id -> host.resumeData.getValue(id).let { host.call("enqueue", listOf(it[0], null) + it.drop(1)) } }
                else -> host.call(method, if (json.isEmpty()) null else value(Json.parseToJsonElement(json)))
            }
            println(if (reply is Exception) "error $method: ${reply.message}" else "reply $method: $reply")
        }
        host.waitForTasks()
        for ((id, json) in host.tasks) {
            val file = Json.decodeFromString(DownloadTask.serializer(), json).file(host.context)
            // Only a task whose last statusUpdate carried ordinal 2 (complete), whose file exists
            // and that is not a chunk gets a hash.
            if (host.posts.last { it.second == id && it.first == "statusUpdate" }.third[0] == 2 && file.exists() && !json.contains("\"chunk\"")) {
                println("file $id $file " + MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) })
            }
        }
    }

    /**
     * Objects stay JSON strings and arrays convert element by element. Primitives become String,
     * Boolean, Int, Long or Double, tried in that order, and JSON null gives null.
     */
    private fun value(json: JsonElement): Any? = when (json) {
        is JsonObject -> "$json"
        is JsonArray -> json.map(::value)
        is JsonPrimitive -> if (json.isString) json.content else json.booleanOrNull ?: json.intOrNull ?: json.longOrNull ?: json.doubleOrNull
    }
}
