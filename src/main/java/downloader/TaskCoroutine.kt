/*
 * Runs one of many suspend blocks, chosen by an integer kind fixed at construction, with first and
 * second holding captured values and the invoke argument supplying the rest. Each constructor sets
 * kind and fills some of the fields, and invoke casts those fields to the types its branch
 * expects, so the kind and the stored values must match or a ClassCastException is thrown. The
 * blocks cover flow collection and emission, draining an actor's messages, connectivity constraint
 * tracking, Flutter chunk status updates, pausing a parallel download, clearing per-task state,
 * forwarding channel posts to the main thread, and WiFi requirement changes. Several branches
 * share singletons such as DownloaderState maps, TaskWorker.channelPosts and the WiFiRequirement
 * mutex, and branches 24 and else cooperate through that mutex.
 */
package downloader

import android.app.job.JobParameters
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import io.flutter.plugin.common.MethodCall
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.write
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Suspend blocks of several coroutines, selected by [kind]; [first] and [second] hold
 * the values each block captures.
 */
class TaskCoroutine : suspend (Any?) -> Any? {
    /**
     * Chooses the branch in invoke. Values 0 to 24 have their own branch, and any other value
     * falls to the else branch that starts WiFi re-enqueues.
     */
    val kind: Int
    /**
     * Cast per branch to the captured value it needs, for example a Ref.ObjectRef in kinds 16 and
     * 21, or a Context in kinds 22 and 23.
     */
    var first: Any? = null
    var second: Any? = null

    /**
     * Fixes kind 1, so invoke ignores its argument and calls block with holder.b instead.
     */
    constructor(block: suspend (Any?) -> Any?, holder: c_2) {
        kind = 1
        first = block
        second = holder
    }

    /**
     * Leaves first null, so it suits branches that read only second and the argument.
     */
    constructor(second: Any?, kind: Int) {
        this.kind = kind
        this.second = second
    }

    constructor(first: Any?, second: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Leaves both fields null, which suits branches that read only shared objects or the argument,
     * such as 18, 19, 24 and else.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * Returns Unit from most branches, null from kind 13, and the delegated call's result from
     * kinds 1, 9, 10, 22 and 23.
     */
    override suspend fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> {
                r1.g_2.a(second as List<*>, arg as k_2)
                return Unit
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                return (first as suspend (Any?) -> Any?).invoke((second as c_2).b)
            }
            2 -> {
                j0_2.b(second as j0_2, arg as v0_2)
                return Unit
            }
            3 -> {
                // Consumes queued messages until none remain
                val actor = second as a2.d_2
                // Throws IllegalStateException unless the counter is positive. Each pass receives
                // one message, suspending until one arrives, and then decrements the counter. With
                // a counter of 3, three messages are consumed before the loop stops.
                check((actor.k.h as AtomicInteger).get() > 0)
                do {
                    // Throws CancellationException once the actor's scope is cancelled, so no
                    // further message is taken.
                    actor.h.coroutineContext.ensureActive()
                    val consume = actor.i as TaskCoroutine
                    val message = actor.j_3.receive()
                    consume.invoke(message)
                } while ((actor.k.h as AtomicInteger).decrementAndGet() != 0)
                return Unit
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                (first as Flow<Any?>).collect(z_2(1, second as v.a_2))
                return Unit
            }
            5 -> {
                @Suppress("UNCHECKED_CAST")
                (second as e5.c_2).c(arg as ProducerScope<Any?>)
                return Unit
            }
            6 -> {
                @Suppress("UNCHECKED_CAST")
                (second as e5.d_2).j.collect(arg as FlowCollector<Any?>)
                return Unit
            }
            7 -> {
                @Suppress("UNCHECKED_CAST")
                (second as FlowCollector<Any?>).emit(arg)
                return Unit
            }
            8 -> {
                try {
                    // The finally block runs the second callback even if b throws or the coroutine
                    // is cancelled. The returned set is not used.
                    l0.j0_2.b(first as l0.j0_2) as Set<*>
                } finally {
                    @Suppress("UNCHECKED_CAST")
                    (second as () -> Any?).invoke()
                }
                return Unit
            }
            9 -> {
                @Suppress("UNCHECKED_CAST")
                return (first as suspend (n0.r_2) -> Any?).invoke(second as n0.r_2)
            }
            10 -> {
                @Suppress("UNCHECKED_CAST")
                return (first as suspend (Any?) -> Any?).invoke((second as Ref.ObjectRef<*>).element)
            }
            11 -> {
                // If the coroutine is cancelled during this delay, nothing is logged or sent.
                delay(1000L)
                j1.w_2.d()
                    .a(
                        n1.k_2.a,
                        "NetworkRequestConstraintController didn't receive neither onCapabilitiesChanged/onLost callback, sending `ConstraintsNotMet` after 1000 ms"
                    )
                @Suppress("UNCHECKED_CAST")
                (second as ProducerScope<Any?>).trySend(n1.b_2(JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY))
                return Unit
            }
            12 -> {
                @Suppress("UNCHECKED_CAST")
                val scope = arg as ProducerScope<Any?>
                val controller = second as o1.b_2
                val listener = o1.a_2(controller, scope)
                val tracker = controller.a
                // Locking on tracker.c keeps the listener set d and the stored state e consistent
                // between concurrent subscribers. add returns false for a listener already
                // present, and then no state is sent.
                synchronized(tracker.c) {
                    if (tracker.d.add(listener)) {
                        // First listener: read the initial state and start tracking
                        if (tracker.d.size == 1) {
                            tracker.e = tracker.a()
                            j1.w_2.d()
                                .a(
                                    p1.g_2.a,
                                    tracker.javaClass.simpleName + ": initial state = " + tracker.e
                                )
                            tracker.c()
                        }
                        // The result of controller.d on the stored state decides whether a b_2
                        // built from controller.c() or the a_2.a value is sent to the new
                        // subscriber.
                        val state = if (controller.d(tracker.e)) n1.b_2(controller.c()) else n1.a_2.a
                        scope.trySend(state)
                    }
                }
                // Suspends until the channel is closed or the scope is cancelled, then runs the
                // g_2 block built from this controller and listener.
                scope.awaitClose(n1.g_2(1, controller, listener))
                return Unit
            }
            13 -> {
                // The argument list holds the runner key, the task id, the status ordinal, the
                // exception JSON or null, and the extra string, in that order.
                val args = (second as MethodCall).arguments as List<*>
                val taskRunnerKey = args[0] as String
                val taskId = args[1] as String
                val statusIndex = args[2] as Int
                val exceptionJson = args[3] as String?
                try {
                    val exception: TaskException? = if (exceptionJson != null) {
                        Json.decodeFromString(TaskException.serializer(), exceptionJson)
                    } else {
                        null
                    }
                    val extra = args[4] as String?
                    val runner = DownloaderState.parallelDownloads[taskRunnerKey]
                    if (runner != null) {
                        // The ordinal indexes TaskStatus.entries, so 0 maps to the first entry. An
                        // out-of-range index throws, and the catch below logs it.
                        val status = TaskStatus.entries[statusIndex]
                        runner.chunkStatusUpdate(taskId, status, exception, extra)
                    }
                } catch (e: Exception) {
                    Log.w("BackgroundDownloader", "Exception $e")
                    Log.w("BackgroundDownloader", "exceptionJson = $exceptionJson")
                    e.printStackTrace()
                }
                return null
            }
            14 -> {
                val context = (first as DownloaderState).applicationContext
                val workManager = k1.v_2.c(context)
                @Suppress("UNCHECKED_CAST")
                val result = withContext(
                    Dispatchers.IO,
                    StateQueryLambda(workManager, 1) as suspend CoroutineScope.() -> Any?
                )
                // No work left: drop the stored task map
                if ((result as List<*>).isEmpty()) {
                    // Holds prefsLock's write lock while removing the stored map. apply() persists
                    // asynchronously.
                    DownloaderState.prefsLock.write {
                        val editor = (second as SharedPreferences).edit()
                        editor.remove(DownloaderState.KEY_TASK_MAP)
                        editor.apply()
                    }
                }
                return Unit
            }
            15 -> {
                val queue = second as HoldingQueue
                // Suspends for each incoming task and ends only when the channel is closed. Tasks
                // are admitted one at a time in arrival order.
                for (task in queue.incoming) {
                    HoldingQueue.admit(queue, task)
                }
                return Unit
            }
            16 -> {
                delay(5000L)
                // The element is read after the delay, so the check uses whatever group the ref
                // holds at that moment.
                val holder = (first as Ref.ObjectRef<*>).element as NotificationGroup
                // After 5 seconds, the key is removed only if endedCount() equals statuses.size.
                if (holder.endedCount() == holder.statuses.size) {
                    NotificationGroups.groups.remove(second as String)
                }
                return Unit
            }
            17 -> {
                val runner = second as HttpResponseResult
                val worker: TaskWorker = runner.taskRunner
                val scope = arg as CoroutineScope
                // The loop ends in one of three ways. If the scope is inactive, it returns without
                // sending anything. If worker.k() is true, it runs the ParallelDownloadLambda stop
                // block and returns. If the task id is removed from pausedIds, it breaks out to send
                // resume data and mark the task paused. Otherwise it polls every 200 ms.
                while (true) {
                    if (!scope.isActive) {
                        return Unit
                    }
                    if (worker.k()) {
                        @Suppress("UNCHECKED_CAST")
                        withContext(NonCancellable, ParallelDownloadLambda(runner, 6) as suspend CoroutineScope.() -> Any?)
                        return Unit
                    }
                    // remove returns true only if the id was present, so each pause request is
                    // consumed once.
                    if (DownloaderState.pausedIds.remove(worker.task.taskId)) {
                        val task = worker.task
                        // The pauseTasks post, carrying every chunk's task, is sent before the
                        // resumeData post that follows the loop.
                        val tasksJson = Json.encodeToString(
                            ListSerializer(DownloadTask.serializer()),
                            runner.chunks.map { it.task }
                        )
                        TaskWorker.channelPosts.send(ChannelPostRequest(task, "pauseTasks", tasksJson, null))
                        break
                    }
                    delay(200L)
                }
                val task = worker.task
                val resumeJson = Json.encodeToString(ListSerializer(TaskChunk.serializer()), runner.chunks)
                TaskWorker.channelPosts.send(ChannelPostRequest(task, "resumeData", resumeJson, null))
                // Completing taskCompletion with paused lets whatever awaits this download see the
                // paused outcome.
                runner.taskCompletion.complete(TaskStatus.paused)
                return Unit
            }
            18 -> {
                // Iterates until the endedTaskIds channel closes. For example, if the last update
                // was 500 ms ago, it waits 1500 ms before clearing; at 2500 ms it clears at once.
                for (taskId in TaskWorker.endedTaskIds) {
                    // Keep at least 2 seconds after the last update before clearing
                    val elapsed = System.currentTimeMillis() - TaskWorker.lastUpdateTime
                    if (elapsed < 2000L) {
                        delay(2000L - elapsed)
                    }
                    DownloaderState.stoppedTaskIds.remove(taskId)
                    DownloaderState.lastProgressTimes.remove(taskId)
                    DownloaderState.lastProgress.remove(taskId)
                    DownloaderState.notificationConfigs.remove(taskId)
                }
                return Unit
            }
            19 -> {
                val scope = arg as CoroutineScope
                // The deferred is never awaited here, so each message is launched on the main
                // thread and the next one is received immediately. The loop ends when channelPosts
                // closes.
                for (message in TaskWorker.channelPosts) {
                    val deferred = CompletableDeferred<Boolean>()
                    @Suppress("UNCHECKED_CAST")
                    scope.launch(
                        Dispatchers.Main,
                        block = MethodCallSuspendLambda(message, deferred, 15, false) as suspend CoroutineScope.() -> Unit
                    )
                }
                return Unit
            }
            20 -> {
                val worker = (first as HttpResponseResult).taskRunner
                worker.updateNotification(second as DownloadTask, TaskStatus.running)
                return Unit
            }
            21 -> {
                val statusRef = second as Ref.ObjectRef<*>
                val owner = first as HttpResponseResult
                val worker = owner.taskRunner
                // Processes the status first, then the notification, then the queue. For example,
                // a failed status with retriesRemaining 2 skips the notification but still calls
                // queue.taskEnded.
                HttpResponseResult.processStatusUpdate(
                    worker.task,
                    statusRef.element as TaskStatus,
                    owner.taskException,
                    owner.responseBody,
                    owner.responseHeaders,
                    owner.responseStatusCode,
                    owner.mimeType,
                    owner.charset,
                    owner.responseMessage,
                    worker.prefs
                )
                // A failed status is forwarded to updateNotification only when retriesRemaining is 0. Every other
                // status is always forwarded.
                if (statusRef.element != TaskStatus.failed || worker.task.retriesRemaining == 0) {
                    worker.updateNotification(worker.task, statusRef.element as TaskStatus)
                }
                // Canceled tasks are never handed to the queue. Every other status is passed to
                // queue.taskEnded when a queue is set.
                if (statusRef.element != TaskStatus.canceled) {
                    val queue: HoldingQueue? = DownloaderState.holdingQueue
                    if (queue != null) {
                        queue.taskEnded(worker.task)
                    }
                }
                return Unit
            }
            22 -> {
                // Returns whatever moveToSharedStorage returns, unchanged.
                return TaskFiles.moveToSharedStorage(first as Context, second as DownloadTask)
            }
            23 -> {
                // Reads the task from the ref only when this branch runs, then returns the result
                // of open.
                return TaskFiles.open(first as Context, (second as Ref.ObjectRef<*>).element as DownloadTask)
            }
            24 -> {
                // Each change waits for the mutex, so changes are saved one at a time. A lock left
                // held after a launch is released later by the else branch, when it receives a
                // null item.
                for (change in WiFiRequirement.changes) {
                    val mutex = WiFiRequirement.mutex
                    mutex.lock()
                    try {
                        val changed = change.save()
                        // The mutex is released only when a() returns false. When it returns true,
                        // the lock stays held while the WiFiReEnqueueLambda block is launched.
                        if (!changed && mutex.isLocked) {
                            mutex.unlock()
                        } else if (changed) {
                            @Suppress("UNCHECKED_CAST")
                            WiFiRequirement.scope.launch(block = WiFiReEnqueueLambda() as suspend CoroutineScope.() -> Unit)
                        }
                    } catch (e: Exception) {
                        // The exception is logged and the lock freed so that later changes can
                        // proceed. The loop continues with the next change.
                        Log.e("BackgroundDownloader", "Exception during requireWiFiChange execution: $e")
                        if (mutex.isLocked) {
                            try {
                                mutex.unlock()
                            } catch (e: IllegalStateException) {
                                // already released
                            }
                        }
                    }
                }
                return Unit
            }
            else -> {
                // Consumes reEnqueues until that channel closes. Each non-null item is started
                // with 1000, and an exception is logged so the loop keeps going. A null item only
                // releases the mutex held by branch 24.
                for (reEnqueue in WiFiRequirement.reEnqueues) {
                    try {
                        if (reEnqueue != null) {
                            try {
                                reEnqueue.start(1000)
                            } catch (e: Exception) {
                                Log.e("BackgroundDownloader", "Exception during WiFi reEnqueue: $e")
                            }
                        }
                    } finally {
                        // A null item only releases the lock
                        if (reEnqueue == null) {
                            val mutex = WiFiRequirement.mutex
                            if (mutex.isLocked) {
                                try {
                                    mutex.unlock()
                                } catch (e: IllegalStateException) {
                                    // already released
                                }
                            }
                        }
                    }
                }
                return Unit
            }
        }
    }
}
