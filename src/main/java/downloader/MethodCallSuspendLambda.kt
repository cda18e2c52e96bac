/*
 * Packs many suspend blocks into one callable class. Each constructor fills the three generic
 * state slots and an integer and fixes a variant number. invoke casts the slots back to their real
 * types and dispatches on that number. Variant 12 handles a MethodCall: it routes the method name
 * to a DownloaderState call or to another lambda run on the default scope's context, then answers
 * through MethodChannel.Result. Variant 14 prepares a chunked download from an HTTP response. The
 * final branch posts a task message to a background channel and suspends on a CompletableDeferred
 * for the reply. The other variants link flows, channels, futures and network callbacks.
 */
package downloader

import android.app.Activity
import android.app.job.JobParameters
import android.content.BroadcastReceiver
import android.content.Context
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.read
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// Several suspend blocks share this class; [variant] selects the block that runs.
class MethodCallSuspendLambda private constructor(
    @JvmField val variant: Int,
    @JvmField val stateA: Any?,
    @JvmField val stateC: Any?,
    @JvmField val stateB: Any?,
    // Integer posted with "notificationTap" (variant 10 only)
    @JvmField val notificationArgument: Int,
) : suspend (Any?) -> Any? {

    /**
     * Builds variant 10, matching its casts in invoke. State A holds the DownloaderState, state C
     * the task id as a String, and state B the deferred that receives the reply to the
     * "notificationTap" post.
     */
    constructor(
        downloaderState: DownloaderState,
        taskId: String,
        argument: Int,
        deferred: CompletableDeferred<*>,
    ) : this(10, downloaderState, taskId, deferred, argument)

    /**
     * Builds variant 0 with the store in state B and the other slots null.
     */
    constructor(dataStore: j0_2) : this(0, null, null, dataStore, 0)

    /**
     * Builds variant 1: the transform goes into state A, where invoke wraps it into the message it
     * sends.
     */
    constructor(dataStore: j0_2, transform: suspend (Any?) -> Any?) : this(1, transform, null, dataStore, 0)

    /**
     * The caller picks the variant; first goes to state A, second to state B, and state C stays
     * null.
     */
    constructor(first: Any?, second: Any?, variant: Int) : this(variant, first, null, second, 0)

    /**
     * The Boolean is never read; it only selects this overload, which puts first into state C
     * instead of state A. The taskForId branch of handleMethodCall builds variant 11 this way, so
     * the MethodCall lands in state C and the DownloaderState in state B.
     */
    constructor(first: Any?, second: Any?, variant: Int, marker: Boolean) : this(variant, null, first, second, 0)

    /**
     * The parameter order differs from the slot order: first goes to state A, second to state C
     * and third to state B. The casts in handleMethodCall expect (call, downloaderState, result)
     * in that order.
     */
    constructor(first: Any?, second: Any?, third: Any?, variant: Int) : this(variant, first, second, third, 0)

    /**
     * Builds variant 4: the block to run goes into state A and the completer that receives its
     * outcome into state B.
     */
    constructor(block: suspend (Any?) -> Any?, completer: l.i_2) : this(4, block, null, completer, 0)

    /**
     * Builds variant 7: the deferred goes into state A and the block whose outcome completes it
     * into state B.
     */
    constructor(deferred: CompletableDeferred<*>, block: suspend (Any?) -> Any?) : this(7, deferred, null, block, 0)

    /**
     * Runs as variant 12. Each recognised method yields a value that goes to result.success. An
     * unknown name throws MethodCallException, which the catch turns into result.error. Exceptions
     * of any other type are not caught here and leave invoke.
     */
    private suspend fun handleMethodCall(): Any? {
        val result = stateB as MethodChannel.Result
        val call = stateA as MethodCall
        val downloaderState = stateC as DownloaderState
        try {
            val method = call.method
            val arg = call.arguments
            // Branches that use withContext run their lambda on defaultScope's context. The
            // handler suspends until that lambda returns, and its return value becomes the success
            // payload.
            val value: Any? = when (method) {
                "shouldShowPermissionRationale" -> downloaderState.shouldShowPermissionRationale(call)
                "enqueue" -> withContext(
                    downloaderState.defaultScope.coroutineContext,
                    EnqueueLambda(call, downloaderState),
                )
                "configProxyAddress" -> downloaderState.configProxyAddress(call)
                "getRequireWiFiSetting" -> withContext(
                    downloaderState.defaultScope.coroutineContext,
                    PluginStateLambda(downloaderState, 0),
                )
                "configCheckAvailableSpace" -> downloaderState.configCheckAvailableSpace(call)
                "enqueueAll" -> withContext(
                    downloaderState.defaultScope.coroutineContext,
                    EnqueueAllLambda(call, downloaderState),
                )
                "openFile" -> downloaderState.openFile(call)
                "updateNotification" -> withContext(
                    downloaderState.defaultScope.coroutineContext,
                    PluginMethodLambda(call, downloaderState, 10),
                )
                "configProxyPort" -> downloaderState.configProxyPort(call)
                "getTaskTimeout" -> 540000L
                "testSuggestedFilename" -> downloaderState.testSuggestedFilename(call)
                "pathInSharedStorage" -> downloaderState.pathInSharedStorage(call)
                "killTaskWithId" -> downloaderState.killTaskWithId(call)
                "cancelTasksWithIds" -> withContext(
                    downloaderState.defaultScope.coroutineContext,
                    PluginTaskLambda(call, downloaderState, 0),
                )
                "pause" -> {
                    // The argument is cast straight to String. The id only joins the
                    // companion-level pausedIds collection, and true is answered at once without
                    // waiting for any running task to react.
                    val id = arg as String
                    DownloaderState.pausedIds.add(id)
                    true
                }
                "reset" -> withContext(
                    downloaderState.defaultScope.coroutineContext,
                    ResetLambda(call, downloaderState),
                )
                "configForegroundFileSize" -> downloaderState.configForegroundFileSize(call)
                "taskForId" -> withContext(
                    downloaderState.defaultScope.coroutineContext,
                    MethodCallSuspendLambda(call, downloaderState, 11, false),
                )
                "configRequestTimeout" -> downloaderState.configRequestTimeout(call)
                "configHoldingQueue" -> {
                    // The value returned by configHoldingQueue is dropped, and null is reported as
                    // the success value.
                    downloaderState.configHoldingQueue(call)
                    null
                }
                "moveToSharedStorage" -> withContext(
                    downloaderState.defaultScope.coroutineContext,
                    PluginTaskLambda(call, downloaderState, 1),
                )
                "chunkProgressUpdate" -> withContext(
                    downloaderState.defaultScope.coroutineContext,
                    ParallelDownloadLambda(call, 4),
                )
                "requireWiFi" -> withContext(
                    downloaderState.defaultScope.coroutineContext,
                    PluginTaskLambda(call, downloaderState, 2),
                )
                "configBypassTLSCertificateValidation" -> downloaderState.configBypassTLSCertificateValidation()
                "configUseCacheDir" -> downloaderState.configUseCacheDir(call)
                "popProgressUpdates" -> withContext(
                    downloaderState.defaultScope.coroutineContext,
                    PluginStateLambda(downloaderState, 1),
                )
                "configUseExternalStorage" -> downloaderState.configUseExternalStorage(call)
                "popStatusUpdates" -> withContext(
                    downloaderState.defaultScope.coroutineContext,
                    PluginStateLambda(downloaderState, 3),
                )
                "popResumeData" -> withContext(
                    downloaderState.defaultScope.coroutineContext,
                    PluginStateLambda(downloaderState, 2),
                )
                "requestPermission" -> downloaderState.requestPermission(call)
                "chunkStatusUpdate" -> withContext(
                    downloaderState.defaultScope.coroutineContext,
                    TaskCoroutine(call, 13),
                )
                "configSkipExistingFiles" -> downloaderState.configSkipExistingFiles(call)
                "permissionStatus" -> downloaderState.permissionStatus(call)
                "registerCallbackDispatcher" -> downloaderState.registerCallbackDispatcher(call)
                "pauseAll" -> downloaderState.pauseAll(call)
                "configTempFilePath" -> downloaderState.configTempFilePath(call)
                "allTasks" -> withContext(
                    downloaderState.defaultScope.coroutineContext,
                    AllTasksLambda(call, downloaderState),
                )
                "platformVersion" -> Build.VERSION.SDK_INT.toString()
                "forceFailPostOnBackgroundChannel" -> {
                    // Sets the companion flag read by the final branch of invoke. While it is
                    // true, a post's onFailure runs even if the channel reply would have been
                    // true.
                    DownloaderState.forceFail = arg as Boolean
                    null
                }
                else -> {
                    // The code "notImplemented" and this message reach result.error through the
                    // catch below.
                    throw MethodCallException(
                        "notImplemented",
                        "Method " + call.method + " not implemented",
                    )
                }
            }
            // Reached only after the when produced a value. A null value is still sent as a
            // success.
            result.success(value)
        } catch (e: MethodCallException) {
            result.error(e.code, e.errorMessage, null)
        }
        // The answer has already gone out through Result, so the lambda itself returns only Unit.
        return Unit
    }

    /**
     * Runs as variant 14, with the connection in state B and the task state in state C. On a
     * resume it rebuilds the chunk list from stored JSON. Otherwise it checks the response code,
     * settles the filename and headers, splits the content into byte ranges and posts one
     * "enqueueChild" request per chunk. A bad response code completes taskCompletion with a status
     * instead of throwing.
     */
    private suspend fun enqueueChunks(): Any? {
        val httpUrlConnection = stateB as HttpURLConnection
        val taskBasics = stateC as HttpResponseResult
        val taskCompletion = taskBasics.taskCompletion
        val taskRunner = taskBasics.taskRunner
        if (taskBasics.isResume) {
            // Content length is the sum of the inclusive ranges of the stored chunks. For example,
            // chunks 0–499 and 500–999 give 500 + 500 = 1000.
            taskBasics.chunks = Json.decodeFromString(ListSerializer(TaskChunk.serializer()), taskBasics.chunksJson)
            var total = 0L
            for (chunk in taskBasics.chunks) {
                total = total + chunk.toByte - chunk.fromByte + 1L
            }
            taskBasics.contentLength = total
            // The resume path returns here without reading the response code or headers.
            return Unit
        }
        // Only codes 200 through 206 count as success; any other code takes the failure path
        // below.
        val successCodes = listOf(200, 201, 202, 203, 204, 205, 206)
        if (!successCodes.contains(httpUrlConnection.responseCode)) {
            Log.i(
                "TaskRunner",
                "Response code " + httpUrlConnection.responseCode + " for taskId " + taskRunner.task.taskId,
            )
            val errorContent = HttpUtils.responseContent(httpUrlConnection)
            val responseCode = httpUrlConnection.responseCode
            // A non-empty response body is preferred as the exception description; otherwise the
            // HTTP response message is used.
            val description = if (errorContent != null && errorContent.length > 0) {
                errorContent
            } else {
                httpUrlConnection.responseMessage
            }
            taskBasics.taskException = TaskException(TaskExceptionType.httpResponse, responseCode, description)
            // For a 404 the error body is also kept as responseBody and the status is notFound;
            // every other code completes as failed. In both cases taskException has already been
            // set.
            if (httpUrlConnection.responseCode == 404) {
                taskBasics.responseBody = errorContent
                taskCompletion.complete(TaskStatus.notFound)
                return Unit
            }
            taskCompletion.complete(TaskStatus.failed)
            return Unit
        }
        val baseName = FileNames.baseAndExtension(taskRunner.task.filename).first
        // A base name of "?" makes the task take a filename suggested from the response headers.
        // The returned task replaces taskRunner.task, so every later line reads the updated task.
        if (baseName == "?") {
            val task = taskRunner.task
            taskRunner.task = task.withSuggestedFilename(taskRunner.applicationContext, httpUrlConnection.headerFields, true)
            Log.d(
                "TaskRunner",
                "Suggested filename for taskId " + taskRunner.task.taskId + ": " + taskRunner.task.filename,
            )
        }
        taskBasics.recordResponseHeaders(httpUrlConnection.headerFields)
        taskBasics.responseStatusCode = httpUrlConnection.responseCode
        taskBasics.processHeaders(httpUrlConnection.headerFields)
        val task = taskRunner.task
        val urls = task.urls
        val headers = httpUrlConnection.headerFields
        val chunks: List<TaskChunk>
        try {
            // Every URL gets task.chunks ranges, so two URLs with three chunks each give six
            // chunks.
            val numChunks = urls.size * task.chunks
            val contentLength = TaskUtils.contentLength(headers, task)
            // A zero or negative length throws IllegalStateException. The outer catch only handles
            // NoSuchElementException, so this exception propagates unchanged.
            if (contentLength <= 0L) {
                throw IllegalStateException(
                    "Server does not provide content length - cannot chunk download. If you know the length, set Range or Known-Content-Length header",
                )
            }
            taskBasics.contentLength = contentLength
            // Progress is reported with the full length and zero bytes before any chunk is posted.
            taskRunner.updateProgress(contentLength, 0L)
            try {
                // first throws NoSuchElementException when no entry matches, which is mapped to
                // the ranges error. Only the two exact key spellings match, and the first value
                // must be "bytes". An entry with an empty value list also throws inside the
                // predicate and gives the same error.
                headers.entries.first {
                    (it.key == "accept-ranges" || it.key == "Accept-Ranges") && it.value.first() == "bytes"
                }
            } catch (e: NoSuchElementException) {
                throw IllegalStateException("Server does not accept ranges - cannot chunk download")
            }
            // One extra byte per chunk makes sure the ranges cover the whole length. For example,
            // 1000 bytes in 3 chunks gives a size of 334 and ranges 0–333, 334–667 and 668–999,
            // where the last end is clipped to contentLength - 1.
            val chunkSize = contentLength / numChunks + 1L
            // URLs are used in turn, so with two URLs the even chunks use the first and the odd
            // chunks the second. Each chunk id ends in a random non-negative suffix.
            chunks = (0 until numChunks).map { i ->
                val fromByte = i * chunkSize
                TaskChunk(
                    task,
                    urls[i % urls.size],
                    "com.bbflight.background_downloader." + Math.abs(Random.nextInt()),
                    fromByte,
                    Math.min(fromByte + chunkSize - 1L, contentLength - 1L),
                )
            }
        } catch (e: NoSuchElementException) {
            // Any other NoSuchElementException raised while building the chunks is reported with
            // the content-length message. error throws IllegalStateException.
            error(
                "Server does not provide content length - cannot chunk download. If you know the length, set Range or Known-Content-Length header",
            )
        }
        // The chunk list is stored on the task state before any post is made.
        taskBasics.chunks = chunks
        for (chunk in taskBasics.chunks) {
            val parentTask = taskRunner.task
            // Each chunk's own task is serialised to JSON and posted under the parent task, with a
            // ChunkFailureLambda bound to that chunk and the shared task state.
            val chunkTaskJson = Json.encodeToString(DownloadTask.serializer(), chunk.task)
            TaskWorker.postOnBackgroundChannel(
                ChannelPostRequest(parentTask, "enqueueChild", chunkTaskJson, ChunkFailureLambda(taskBasics, chunk)),
            )
        }
        return Unit
    }

    /**
     * The meaning of p1 depends on the variant: a FlowCollector, a CoroutineScope or a
     * ProducerScope. It is cast without any check, so passing the wrong argument for a variant
     * fails with ClassCastException.
     */
    override suspend fun invoke(p1: Any?): Any? {
        when (variant) {
            // The first state comes from n_2 run on the context from dataStore.i.e(). For c_2 its
            // b value is emitted first, and for u0_2 nothing is emitted at all. e1_2 ends in
            // IllegalStateException through error, and w0_2 rethrows its b field. After that, the
            // flow built from d5 helpers is forwarded element by element to the same collector.
            0 -> {
                val dataStore = stateB as j0_2
                val collector = p1 as FlowCollector<Any?>
                val state = withContext(dataStore.i.e(), n_2(dataStore, null, 2)) as d1_2
                if (state is c_2) {
                    collector.emit(state.b)
                } else if (state is e1_2) {
                    error(
                        "This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542",
                    )
                } else if (state is w0_2) {
                    throw state.b
                } else if (state is u0_2) {
                    return Unit
                }
                val updates = d5.o_2(0, n_2(dataStore, null, 0), dataStore.n.a)
                val withNext = d5.o_2(3, updates, StateQueryLambda(2, null))
                val filtered = d5.o_2(2, withNext, p_2(state, null, 0))
                val flow = d5.m_2(t_2(0, filtered), q_2(dataStore, null))
                collector.emitAll(flow)
                return Unit
            }
            // Sends a message into actor.j_3 with trySend. The message holds the transform, a
            // fresh ack deferred, dataStore.n.b() and the caller's context. The branch then
            // suspends until ack completes and returns its value.
            1 -> {
                val dataStore = stateB as j0_2
                val scope = p1 as CoroutineScope
                val ack = CompletableDeferred<Any?>()
                val message = v0_2(stateA as suspend (Any?) -> Any?, ack, dataStore.n.b(), scope.coroutineContext)
                val actor = dataStore.r
                val offerResult = actor.j_3.trySend(message)
                if (offerResult.isClosed) {
                    // A closed channel rethrows its close cause, or throws
                    // ClosedSendChannelException when it was closed without one. check then fails
                    // with IllegalStateException if the send failed for any other reason.
                    throw offerResult.exceptionOrNull() ?: ClosedSendChannelException("Channel was closed normally")
                }
                check(offerResult.isSuccess)
                // getAndIncrement returns the old count. Only the send that finds it at 0 launches
                // TaskCoroutine(actor, 3) on actor.h; sends made while the count is above zero
                // launch nothing.
                if ((actor.k.h as AtomicInteger).getAndIncrement() == 0) {
                    actor.h.launch(block = TaskCoroutine(actor, 3) as suspend CoroutineScope.() -> Unit)
                }
                return ack.await()
            }
            2 -> {
                val tracker = stateA as d1.b_2
                val producer = p1 as ProducerScope<Any?>
                // The consumer wraps the producer and is registered through tracker.h for the
                // Activity held in state B.
                val consumer = d1.i_2(0, producer)
                (tracker.h as e1.a_2).b(stateB as Activity, g.a_2(1), consumer)
                // awaitClose suspends until the producer's channel closes or its scope is
                // cancelled. Only then does it run the cleanup built from the tracker and the
                // consumer.
                producer.awaitClose(d1.j_2(tracker, consumer))
                return Unit
            }
            // Builds a Channel with the flow's capacity and channelFlow.i, then creates a producer
            // on the scope's context combined with channelFlow.g. emitAll drains that producer
            // into the collector.
            3 -> {
                val scope = p1 as CoroutineScope
                val collector = stateA as FlowCollector<Any?>
                val channelFlow = stateB as e5.c_2
                // The optional-channel marker -3 is replaced with Channel.BUFFERED before a
                // real Channel is built.
                val capacity = if (channelFlow.h == -3) Channel.BUFFERED else channelFlow.h
                val block = TaskCoroutine(channelFlow, 5)
                val channel = Channel<Any?>(capacity, channelFlow.i)
                val context = scope.newCoroutineContext(channelFlow.g)
                val producer = c5.s(context, channel)
                // With CoroutineStart.ATOMIC the block starts running even if the context is
                // cancelled before it begins; cancellation only acts at its first suspension
                // point.
                producer.start(CoroutineStart.ATOMIC, producer, block)
                collector.emitAll(producer)
                return Unit
            }
            // The block's value goes to completer.a, and any Throwable other than cancellation
            // goes to completer.b. On JVM, coroutine cancellation is a
            // java.util.concurrent.CancellationException, so cancelling the block lands in the
            // first catch.
            4 -> {
                val completer = stateB as l.i_2
                try {
                    val value = (stateA as suspend (Any?) -> Any?).invoke(p1)
                    completer.a(value)
                } catch (e: CancellationException) {
                    // The d flag is always set on cancellation. The a, b and c fields are cleared
                    // only when a future exists and its h.cancel(true) returns true.
                    completer.d = true
                    val future = completer.b
                    if (future != null && future.h.cancel(true)) {
                        completer.a = null
                        completer.b = null
                        completer.c = null
                    }
                } catch (e: Throwable) {
                    completer.b(e)
                }
                return Unit
            }
            5 -> {
                val worker = stateC as j1.v_2
                val workerWrapper = stateA as k1.i0_2
                val workSpec = workerWrapper.a
                val context = workerWrapper.b
                val foregroundUpdater = stateB as s1.o_2
                val taskExecutor = workerWrapper.d
                // The extra step runs only when workSpec.q is set on SDK levels below S (31).
                // withContext waits for AllTasksLambda variant 1 on the executor's dispatcher
                // before the log line and worker.A() run.
                if (workSpec.q && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    val executor = taskExecutor.k as t.a_2
                    withContext(
                        executor.asCoroutineDispatcher(),
                        AllTasksLambda(worker, workSpec, foregroundUpdater, context, 1),
                    )
                }
                j1.w_2.d().a(k1.k0_2.a, "Starting work for " + workSpec.c)
                val future = worker.A()
                // Returns whatever k1.k0_2.a produces from the worker's future and the worker.
                return k1.k0_2.a(future, worker)
            }
            6 -> {
                val ref = stateC as Ref.ObjectRef<Any?>
                // The result goes into the shared ObjectRef, so the caller reads it from
                // ref.element after this block returns.
                ref.element = (stateB as n0.j_2).a()
                return Unit
            }
            7 -> {
                val deferred = stateA as CompletableDeferred<Any?>
                // runCatching catches every Throwable, cancellation included, so the deferred
                // always ends up completed one way or the other.
                val outcome = runCatching { (stateB as suspend (Any?) -> Any?).invoke(p1) }
                val exception = outcome.exceptionOrNull()
                if (exception == null) {
                    deferred.complete(outcome.getOrNull())
                } else {
                    deferred.completeExceptionally(exception)
                }
                return Unit
            }
            8 -> {
                val producer = p1 as ProducerScope<Any?>
                val controller = stateB as n1.d_2
                val request = (stateA as j1.e_2).a()
                // Without a request the channel is closed at once and nothing is registered or
                // launched.
                if (request == null) {
                    producer.channel.close()
                    return Unit
                }
                // A child job is launched in the producer scope, and the callback is built from
                // that job and the producer.
                val job = producer.launch(block = TaskCoroutine(controller, producer, 11) as suspend CoroutineScope.() -> Unit)
                val callback = b5.c_2(1, job, producer)
                val unregister: Any
                // From R (30) on, one shared default-network callback serves every request. Under
                // the lock on n1.h_2.b the callback is added to the map, and only the entry that
                // finds the map empty registers sharedCallback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val sharedCallback = n1.h_2.a
                    val connectivityManager = controller.a
                    synchronized(n1.h_2.b) {
                        val requests = n1.h_2.c
                        val empty = requests.isEmpty()
                        requests.put(callback, request)
                        if (empty) {
                            j1.w_2.d().a(n1.k_2.a, "NetworkRequestConstraintController register shared callback")
                            connectivityManager.registerDefaultNetworkCallback(sharedCallback)
                        }
                        j1.w_2.d().a(n1.k_2.a, "NetworkRequestConstraintController send initial capabilities")
                        // Capabilities are read from ConnectivityManager only while flag e is
                        // false. They are then cached in n1.h_2.d, and later callers reuse the
                        // cached value.
                        val capabilities: NetworkCapabilities?
                        if (n1.h_2.e) {
                            capabilities = n1.h_2.d
                        } else {
                            capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                            n1.h_2.d = capabilities
                            n1.h_2.e = true
                        }
                        // canBeSatisfiedBy is a NetworkRequest method available from API 30, which
                        // matches the branch's SDK check. A request that is not satisfied gets
                        // n1.b_2 carrying the connectivity stop reason.
                        callback.h(if (request.canBeSatisfiedBy(capabilities)) n1.a_2.a else n1.b_2(JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY))
                    }
                    unregister = n1.g_2(0, callback, connectivityManager)
                } else {
                    // Below R each request registers its own callback wrapped in b3.b_2.
                    val connectivityManager = controller.a
                    val networkCallback = b3.b_2(callback)
                    val registered = Ref.BooleanRef()
                    try {
                        j1.w_2.d().a(n1.k_2.a, "NetworkRequestConstraintController register callback")
                        connectivityManager.registerNetworkCallback(request, networkCallback)
                        registered.element = true
                    } catch (e: RuntimeException) {
                        // Only exceptions whose class name ends in TooManyRequestsException are
                        // absorbed; every other RuntimeException is rethrown. In that case the
                        // callback receives the connectivity stop result and registered stays
                        // false.
                        if (!e.javaClass.name.endsWith("TooManyRequestsException")) {
                            throw e
                        }
                        val logger = j1.w_2.d()
                        val tag = n1.k_2.a
                        // The level is compared against Log.DEBUG, so this logs only when
                        // debug output is enabled.
                        if (logger.a <= Log.DEBUG) {
                            Log.d(tag, "NetworkRequestConstraintController couldn't register callback", e)
                        }
                        callback.h(n1.b_2(JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY))
                    }
                    // The registered flag is passed on with the manager and the network callback.
                    unregister = l0.a_2(registered, connectivityManager, networkCallback, 1)
                }
                // The unregister object built in either branch is handed to a4.m_2, which
                // awaitClose runs once the channel closes or the scope is cancelled.
                producer.awaitClose(a4.m_2(7, unregister))
                return Unit
            }
            9 -> {
                val workSpec = stateC as r1.p_2
                val tracker = stateA as a3.b_2
                val controllers = tracker.h as ArrayList<*>
                // Only controllers whose a(workSpec) returns true contribute a flow, each taken
                // from b(workSpec.j).
                val flows = controllers
                    .filter { (it as o1.d_2).a(workSpec) }
                    .map { (it as o1.d_2).b(workSpec.j) }
                val flowArray = flows.toTypedArray()
                val combined = d5.b0_2.d(t_2(2, flowArray))
                // collect suspends until the combined flow finishes. Each value goes to the d5.w_2
                // collector built from state B and the workSpec.
                combined.collect(d5.w_2(2, stateB as n1.f_2, workSpec))
                return Unit
            }
            10 -> {
                val backgroundChannel = (stateA as DownloaderState).backgroundChannel
                // invokeMethod does not wait for Dart. The reply reaches the deferred later
                // through DeferredMethodResult, so Unit only means the call was posted.
                if (backgroundChannel != null) {
                    backgroundChannel.invokeMethod(
                        "notificationTap",
                        listOf(stateC as String, notificationArgument),
                        DeferredMethodResult(stateB as CompletableDeferred<Boolean>, 0),
                    )
                    return Unit
                }
                // With no background channel the deferred is left untouched and null is returned.
                return null
            }
            11 -> {
                val taskId = (stateC as MethodCall).arguments as String
                Log.v("BackgroundDownloader", "Returning task for taskId " + taskId)
                // When a holding queue exists, its state mutex is held across both lookups below.
                DownloaderState.holdingQueue?.stateMutex?.lock()
                val holdingQueue = DownloaderState.holdingQueue
                var task: DownloadTask? = null
                if (holdingQueue != null) {
                    // If several tasks share the id, the first one in enqueuedTasks is taken.
                    val matches = holdingQueue.enqueuedTasks
                        .filter { it.task.taskId == taskId }
                        .map { it.task }
                    if (matches.isNotEmpty()) {
                        task = matches.first()
                    }
                }
                if (task == null) {
                    val downloaderState = stateB as DownloaderState
                    // The lookup in stored tasks runs under the read side of prefsLock, and only
                    // when the holding queue had no match.
                    DownloaderState.prefsLock.read {
                        val prefs = Prefs.of(downloaderState.applicationContext)
                        task = TaskUtils.storedTasks(prefs)[taskId]
                    }
                }
                DownloaderState.holdingQueue?.stateMutex?.unlock()
                // Returns null when neither source knows the id; the taskForId branch sends that
                // null as the success value. Otherwise the task is returned as JSON.
                val foundTask = task ?: return null
                return Json.encodeToString(DownloadTask.serializer(), foundTask)
            }
            12 -> return handleMethodCall()
            13 -> {
                val pendingResult = stateB as BroadcastReceiver.PendingResult
                // finally makes finish() run on the pending broadcast result even when cancelling
                // the tasks throws.
                try {
                    val taskIds = (stateC as TaskBatch).tasks().map { it.taskId }
                    DownloaderState.cancelTasksWithIds(stateA as Context, taskIds)
                } finally {
                    pendingResult.finish()
                }
                return Unit
            }
            14 -> return enqueueChunks()
            else -> {
                val deferred = stateB as CompletableDeferred<Boolean>
                val request = stateC as ChannelPostRequest
                try {
                    // The task JSON always comes first. An ArrayList argument is spread, so [5,
                    // "x"] gives [taskJson, 5, "x"]. Any other value, null included, is appended
                    // as one element.
                    val argsList = mutableListOf<Any?>(Json.encodeToString(DownloadTask.serializer(), request.task))
                    val argument = request.argument
                    if (argument is ArrayList<*>) {
                        argsList.addAll(argument)
                    } else {
                        argsList.add(argument)
                    }
                    // The channel is chosen by task id. When none is found, the post counts as
                    // failed and the deferred completes with false.
                    val backgroundChannel = DownloaderState.backgroundChannelFor(taskId = request.task.taskId)
                    val method = request.method
                    if (backgroundChannel != null) {
                        backgroundChannel.invokeMethod(method, argsList, DeferredMethodResult(deferred, 0))
                    } else {
                        Log.i("TaskRunner", "Could not post " + method + " to background channel")
                        deferred.complete(false)
                    }
                } catch (e: Exception) {
                    Log.w(
                        "TaskRunner",
                        "Exception trying to post " + request.method + " to background channel: " + e.message,
                    )
                    // Any exception while building or posting the arguments logs a warning and
                    // completes the deferred with false, unless a reply already completed it.
                    if (!deferred.isCompleted) {
                        deferred.complete(false)
                    }
                }
                // Without an onFailure callback the branch returns right after posting and never
                // waits for the reply.
                val onFailure = request.onFailure ?: return Unit
                // With forceFail set, the reply is not awaited and onFailure runs at once.
                // Otherwise the branch suspends for the reply and calls onFailure only when the
                // reply is false.
                if (!DownloaderState.forceFail) {
                    if (deferred.await()) {
                        return Unit
                    }
                }
                onFailure()
                return Unit
            }
        }
    }
}
