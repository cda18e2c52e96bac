package example

import downloader.DownloadTask
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: reads calls from the file named by -Dcalls, one a line (method, then arguments as
 * JSON; an object goes as its JSON text, as the Dart side sends tasks), prints each reply and
 * post, waits until no task runs, then prints each completed file's path and SHA-256.
 * `wait MS` lets time pass; `resume TASKID` enqueues a paused task, and its paused chunks, with their resume data.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = Host(print = true)
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val method = line.trim().substringBefore(' ')
            val json = line.trim().substringAfter(' ', "")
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
            if (host.posts.last { it.second == id && it.first == "statusUpdate" }.third[0] == 2 && !json.contains("\"chunk\"")) {
                println("file $id $file " + MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) })
            }
        }
    }

    private fun value(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> element.toString()
        is JsonArray -> element.map { value(it) }
        is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.intOrNull ?: element.longOrNull ?: element.doubleOrNull
    }
}
