package example

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: reads calls from the file named by -Dcalls, one a line (method, then its arguments
 * as JSON; an object is sent as its JSON text, as the Dart side sends tasks), prints each reply
 * and post, and waits until no task runs. `wait MS` lets time pass; `resume TASKID` enqueues a
 * paused task again with the resume data it posted.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = Host(print = true)
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val method = line.substringBefore(' ')
            val json = line.substringAfter(' ', "").trim()
            when (method) {
                "wait" -> host.waitUntil(json.toLong()) { false }
                "resume" -> {
                    val data = host.resumeData.getValue(json)
                    println("reply resume $json: " + host.call("enqueue", listOf(data[0], null) + data.drop(1)))
                }
                else -> {
                    val reply = host.call(method, if (json.isEmpty()) null else value(Json.parseToJsonElement(json)))
                    println((if (reply is Exception) "error $method: " + reply.message else "reply $method: $reply"))
                }
            }
        }
        host.waitForTasks()
    }

    private fun value(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> element.toString()
        is JsonArray -> element.map { value(it) }
        is JsonPrimitive -> if (element.isString) element.content
        else element.booleanOrNull ?: element.intOrNull ?: element.longOrNull ?: element.doubleOrNull
    }
}
