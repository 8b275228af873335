/*
 * Checks DispatchingRunnable kind by kind under Robolectric. Each test builds the receiver and
 * arguments one kind takes, runs it on the test thread, and asserts the state left behind or the
 * calls made. Shared fields provide a fake engine messenger and a recorded error log for the web
 * view client kinds. They also provide an inline scheduler for the transport kinds, and a delegate
 * with a one-thread worker for the emoji font kinds.
 */
package app.dispatch

import adapter.PagerAdapterHolder
import android.content.Intent
import android.content.pm.*
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.*
import android.widget.FrameLayout
import androidx.fragment.app.*
import backend.EventBackend
import collections.*
import com.facebook.react.*
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.gms.tasks.TaskCompletionSource
import com.onesignal.core.internal.application.impl.ApplicationService
import com.reactnativepagerview.PagerViewViewManager
import diagnostics.ErrorInfo
import diskcache.DiskCacheWriter
import emojicompat.EmojiCompatLoader
import engine.EngineMessenger
import errors.ErrorLogger
import failure.*
import fontapp.FontFileProvider
import image.ImageResource
import intents.IntentHandler
import java.io.*
import java.lang.reflect.Proxy
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.locks.*
import java.util.logging.*
import java.util.regex.Pattern
import keys.CacheKey
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import loader.EmojiLoadCallback
import media.*
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.webrtc.*
import pager.PagerHost
import playback.CallbackHolder
import query.QueryHolder
import results.QueryResult
import scheduling.TransportRuntime
import store.SchedulingExecutor
import tracking.*
import transport.*
import viewstate.*
import webview.*

fun Logger.records() = mutableListOf<String>().also { messages ->
    addHandler(object : StreamHandler() {
        override fun publish(record: LogRecord) {
            // Handlers stay on the logger after a test ends, but each list sees only the
            // unformatted messages logged after its own records call.
            messages += record.message
        }
    })
}

@RunWith(RobolectricTestRunner::class)
class DispatchingRunnableTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun lastOfTwoReleasesShutsTheSharedExecutorDown() {
        // Uses two real tracks so that the shared executor serves more than one release.
        val tracks = List(2) { AudioTrack.Builder().setBufferSizeInBytes(1024).build() }
        var released = 0
        // Both releases are counted before either can give its share back.
        val executor = synchronized(SharedExecutorHolder.lock) {
            tracks.forEach { SharedExecutorHolder.release(it, Handler(Looper.getMainLooper())) { released++ } }
            // The executor is captured inside the lock because the holder's field is expected to
            // be null once the last release finishes.
            SharedExecutorHolder.executor!!
        }
        // awaitTermination returns true only if the executor was shut down and drained, which the
        // test expects the last release to do.
        assertTrue(executor.awaitTermination(5, SECONDS))
        assertEquals(listOf(null, 0), listOf(SharedExecutorHolder.executor, SharedExecutorHolder.count))
        tracks.forEach { assertEquals(AudioTrack.STATE_UNINITIALIZED, it.state) }
        // The releases ran on the executor, but the callbacks were posted to the main looper,
        // which runs them only when idled.
        assertEquals(0, released)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, released)
    }

    private val prefix = "dev.flutter.pigeon.webview_flutter_android.WebViewClient."
    private val engine = EngineMessenger()
    private val registry = ProxyRegistry(engine, InstanceManager())
    private val client = WebViewHolder(ClientApi(registry))
    /**
     * Collects every severe line that ErrorLogger writes during this test.
     */
    private val errors = ErrorLogger.logger.records()
    private val sent = mutableListOf<Any>()
    private val methods = listOf("onReceivedClientCertRequest", "requestLoading")

    /** Runs kinds 1 and 2; the Dart side answers [reply]. */
    private fun runBoth(reply: List<Any?>?) {
        for (method in methods) {
            // Each handler records the method name and the decoded arguments. It then answers with
            // the encoded reply, or with no bytes when reply is null.
            engine.handlers[prefix + method] = { sent += method to registry.codec().decode(it); reply?.let(registry.codec()::encode) }
        }
        val webView = WebView(context)
        // A ClientCertRequest with a fixed host and port whose actions do nothing. It is sent only
        // as an identifier, so only its identity matters.
        DispatchingRunnable(client, webView, object : ClientCertRequest() {
            override fun getKeyTypes() = null
            override fun getPrincipals() = null
            override fun getHost() = "example.org"
            override fun getPort() = 443
            override fun proceed(key: PrivateKey?, chain: Array<X509Certificate>?) {}
            override fun ignore() {}
            override fun cancel() {}
        }, 1).run()
        // A dynamic proxy supplies a WebResourceRequest whose methods all return null, which is
        // enough for an object sent only as an identifier.
        val loadRequest = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> null }
        DispatchingRunnable(client, webView, loadRequest, 2).run()
    }

    @Test
    fun onlyARegisteredClientSendsItsCalls() {
        // Before the client is registered, nothing reaches the engine, and each kind logs one
        // missing-instance error instead.
        runBoth(emptyList())
        assertEquals(emptyList<Any>(), sent)
        assertEquals(2, errors.count { it.startsWith("missing-instance-error: Callback to `WebViewClient.") })

        // Registering the client gives it 0. The web view then gets 1 and keeps it, while the two
        // requests get 2 and 3 as they are encoded.
        registry.manager.add(client)
        runBoth(emptyList())
        assertEquals(listOf(methods[0] to listOf(0L, 1L, 2L), methods[1] to listOf(0L, 1L, 3L)), sent)
        // An empty reply counts as success, so no error joins the two logged before.
        assertEquals(2, errors.size)
    }

    @Test
    fun errorRepliesAndMissingAnswersAreReported() {
        registry.manager.add(client)
        // Each error triple is logged once per kind as code, colon, message, space, details.
        runBoth(listOf("bad-cert", "refused", "expired"))
        // No answer gives each kind a channel-error that names its own channel.
        runBoth(null)
        val lost = methods.map { "channel-error: Unable to establish connection on channel: '$prefix$it'. " }
        assertEquals(List(2) { "bad-cert: refused expired" } + lost, errors)
    }

    @Test
    fun pagerHostGetsItsAdapter() {
        val (host, manager, adapter) = Triple(PagerHost(), PagerViewViewManager(), PagerAdapterHolder())
        DispatchingRunnable(host, manager, adapter, 3).run()
        // The manager is expected to keep the adapter under this host object.
        assertSame(adapter, manager.adapters[host])
    }

    @Test
    fun surfaceCachesResolvedLayoutsAndRefreshesEitherWay() {
        val state = ViewState()
        // dirty starts false, yet the run is expected to leave row, then hello, shown.
        DispatchingRunnable(SurfaceHolder(StateView(state)), "hello", LayoutHolder("row", 3), 4).run()
        assertEquals(listOf("row", "hello"), state.controller.shown)

        state.controller.dirty = true
        // A layout that resolves to null is not cached, so only index 3 stays and the older row is
        // shown with the new text.
        DispatchingRunnable(SurfaceHolder(StateView(state)), "bye", LayoutHolder(null, 4), 4).run()
        assertEquals(mapOf(3 to "row"), state.viewCache.layouts)
        assertEquals(listOf("row", "bye"), state.controller.shown)
        assertFalse(state.controller.dirty)
    }

    /**
     * Runs each task on the calling thread, so a stored event is visible as soon as run returns.
     */
    private val scheduler = SchedulingExecutor { it.run() }
    private val transportContext = TransportContext("cct")
    private val results = mutableListOf<String?>()
    /**
     * Records null for each success and the error message for each failure.
     */
    private val callback = ResultCallback({ results += it.exceptionOrNull()?.message }, 13)

    @Test
    fun registeredBackendsEventIsStoredForItsContext() {
        val runtime = TransportRuntime(mapOf("cct" to EventBackend("cct")), scheduler)
        // The event comes back stamped with the backend's name, which shows that create was
        // applied before the event was stored.
        DispatchingRunnable(runtime, transportContext, callback, EventData("hi")).run()
        assertEquals(listOf(EventData("hi", "cct")), scheduler.events[transportContext])
        assertEquals(listOf(null), results)
    }

    @Test
    fun unknownOrFailingBackendIsLoggedAndFailsTheCallback() {
        val warnings = TransportRuntime.logger.records()
        // No backend is registered under cct, so the expected warning names it and the callback
        // gets that same text as its failure message.
        DispatchingRunnable(TransportRuntime(emptyMap(), scheduler), transportContext, callback, EventData("hi")).run()
        val failing = object : EventBackend("cct") {
            override fun create(event: EventData?) = throw IllegalStateException("boom")
        }
        // Here create throws: the warning puts a prefix before the exception message, while the
        // callback gets the bare message.
        DispatchingRunnable(TransportRuntime(mapOf("cct" to failing), scheduler), transportContext, callback, EventData("hi")).run()
        assertEquals(listOf("Transport backend 'cct' is not registered", "Error scheduling event boom"), warnings)
        assertEquals(listOf(warnings[0], "boom"), results)
        // Neither failing run stores anything, not even a null event.
        assertTrue(scheduler.events.isEmpty())
    }

    @Test
    fun sessionIsCreatedOnceAndGetsEachMetadata() {
        val config = SessionConfig().apply { values["title"] = "one" }
        val registry = QueueRegistry(config = config)
        val (a, b) = listOf(ResultItem("a"), ResultItem("b"))
        // Items a and b are wrapped with their positions. a, the first item, becomes the session's
        // first, and the passed b becomes current.
        DispatchingRunnable(CallbackHolder(registry), ItemSource(listOf(a, b)), b, 6).run()
        val callbacks = registry.callbacks
        val session = callbacks.cached!!
        assertEquals(listOf(IndexedValue(0, a), IndexedValue(1, b)), (callbacks.items as ItemWrapper).entries)
        assertEquals(listOf(a, b, a, mapOf("title" to "one")), listOf(callbacks.first, callbacks.current, session.first, session.state))

        // A change to the config after creation must not show until another run pushes a fresh
        // copy.
        config.values["title"] = "two"
        // An empty source and a null item leave first and current unchanged, and the cached
        // session is reused rather than rebuilt.
        DispatchingRunnable(CallbackHolder(registry), ItemSource(emptyList()), null, 6).run()
        assertSame(session, callbacks.cached)
        assertEquals(listOf(a, b, mapOf("title" to "two")), listOf(callbacks.first, callbacks.current, session.state))
    }

    @Test
    fun queryIsCreatedAndGetsTheTimeline() {
        val handler = QueryHandler().apply { entries += "t1" }
        val registry = QueueRegistry(handler = handler)
        val result = QueryResult("r")
        // The query is expected to keep the handler as owner, the passed result as first, and a
        // copy of the handler's timeline as state.
        DispatchingRunnable(QueryHolder(registry), ItemSource(listOf(result)), result, 20).run()
        val query = registry.callbacks.cached!!
        assertEquals(listOf(handler, result, listOf("t1")), listOf(query.owner, query.first, query.state))
    }

    @Test
    fun listenersGetCodePayloadAndError() {
        val seen = mutableListOf<Any?>()
        val (exception, info) = Pair(Exception("failed"), ErrorInfo("no result"))
        // Each listener receives the code, the payload and the error object unchanged, in that
        // order.
        DispatchingRunnable(FailureResult(7, "p"), FailureListener { c, p, e -> seen.addAll(listOf(c, p, e)) }, exception, 7).run()
        DispatchingRunnable(ResultHolder(19, "q"), ResultListener { c, p, e -> seen.addAll(listOf(c, p, e)) }, info, 19).run()
        assertEquals(listOf(7, "p", exception, 19, "q", info), seen)
    }

    @Test
    fun signalWakesTheWaiterOnlyOnce() {
        val lock = ReentrantLock()
        val awaited = lock.newCondition()
        // Delegation keeps the real condition's behaviour and only adds a count of signal calls.
        val condition = object : Condition by awaited {
            var signals = 0

            override fun signal() {
                signals++
                awaited.signal()
            }
        }
        val flag = Ref.BooleanRef()
        // The waiter loops until the flag is set, so a wakeup without the flag puts it back to
        // waiting.
        val waiter = thread { lock.withLock { while (!flag.element) condition.await() } }
        // Two runs of kind 8 must signal only once between them, which the counter checks.
        repeat(2) { DispatchingRunnable(lock, flag, condition, 8).run() }
        // The join has a timeout, so a missed signal fails the isAlive check instead of hanging
        // the test.
        waiter.join(5000)
        assertFalse(waiter.isAlive)
        assertEquals(1, condition.signals)
    }

    @Test
    fun viewLeavesContainerAndEffectCompletes() {
        val container = FrameLayout(context)
        val view = View(context)
        container.addView(view)
        // Because the view is in transition, removeView leaves its parent set to the container
        // until the transition ends; the null check after the run shows that it ended.
        container.startViewTransition(view)
        container.removeView(view)
        // The controller records each completion, so the test can check that this exact info was
        // completed.
        val info = e_2(AnimationEffect(EffectController()))
        DispatchingRunnable(container, view, info, 9).run()
        assertNull(view.parent)
        assertEquals(listOf(info), info.c.a.completed)
    }

    @Test
    fun popReadsTheLeavingFragmentsCallback() {
        val (entering, leaving) = listOf(Fragment(null), Fragment(null))
        // On a pop only the leaving fragment's callback is read; when there is no pop, only the
        // entering fragment's callback is read.
        DispatchingRunnable(D0_2(entering), D0_2(leaving), m_2(true), 10).run()
        assertEquals(listOf(0, 1), listOf(entering.callbackReads, leaving.callbackReads))
        DispatchingRunnable(D0_2(entering), D0_2(leaving), m_2(false), 10).run()
        assertEquals(listOf(1, 1), listOf(entering.callbackReads, leaving.callbackReads))
    }

    @Test
    fun everyReactListenerGetsTheContextAndServiceCallbackRuns() {
        val reactContext = ReactApplicationContext(context)
        val told = mutableListOf<Any>()
        // Both listeners in the array must receive the same context, and the second run must run
        // the given Runnable.
        DispatchingRunnable(ReactInstanceManager(), Array(2) { ReactInstanceEventListener { told += it } }, reactContext, 11).run()
        DispatchingRunnable(ApplicationService(), Runnable { told += "ran" }, ApplicationService(), 12).run()
        assertEquals(listOf(reactContext, reactContext, "ran"), told)
    }

    private val loaded = mutableListOf<Any>()
    /**
     * Records font bytes as a list, so arrays compare by content, and records failures by their
     * message.
     */
    private val delegate = object : EmojiLoadCallback {
        override fun onLoaded(font: ByteArray) {
            loaded.add(font.toList())
        }

        override fun onFailure(throwable: Throwable) {
            loaded += throwable.message!!
        }
    }
    /**
     * A fresh one-thread pool for each test instance, which the load is expected to shut down.
     */
    private val worker = Executors.newFixedThreadPool(1) as ThreadPoolExecutor

    @Test
    fun noFontProviderFailsAndShutsTheWorkerDown() {
        // With no provider installed, the delegate gets the not-available failure and the worker
        // is still shut down.
        DispatchingRunnable(EmojiCompatLoader(context), delegate, worker, 13).run()
        assertTrue(worker.isShutdown)
        assertEquals(listOf("EmojiCompat font provider not available on this device."), loaded)
    }

    @Test
    fun installedProvidersFontGoesToTheDelegate() {
        val file = File.createTempFile("emoji", ".ttf").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        // The provider serves the temp file under the fonts.emoji authority, and the resolve info
        // marks its app FLAG_SYSTEM, which FontProvider.find requires.
        Robolectric.setupContentProvider(FontFileProvider::class.java, "fonts.emoji").font = file
        val app = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM }
        val provider = ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = "fonts.emoji"; applicationInfo = app } }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent("androidx.content.action.LOAD_EMOJI_FONT"), provider)
        DispatchingRunnable(EmojiCompatLoader(context), delegate, worker, 13).run()
        // Waiting for termination shows the worker was shut down after the font bytes were
        // delivered.
        assertTrue(worker.awaitTermination(5, SECONDS))
        assertEquals(listOf<Any>(listOf<Byte>(7, 8, 9)), loaded)
    }

    @Test
    fun intentIsHandledAndTaskCompletedEvenWhenHandlerThrows() {
        val handled = mutableListOf<Intent?>()
        val (task, failed) = List(2) { TaskCompletionSource<Any?>() }
        // A handler that throws must still let its task complete, while the exception still
        // reaches the caller.
        DispatchingRunnable(IntentHandler { handled += it }, Intent("open"), task, 14).run()
        assertThrows(IllegalStateException::class.java) {
            DispatchingRunnable(IntentHandler { error("bad intent") }, Intent("open"), failed, 14).run()
        }
        assertEquals(listOf("open", true, true), listOf(handled.single()!!.action, task.isComplete, failed.isComplete))
    }

    @Test
    fun parserMatchesGoToTheMetadata() {
        // A pattern with a group stores the group, and one without stores the whole match; the
        // noise line matches nothing.
        val parser = ExternalParser(mapOf(Pattern.compile("Title: (.*)") to "title", Pattern.compile("\\d+ pages") to "pages"))
        val metadata = Metadata()
        DispatchingRunnable(parser, "Title: Report\nnoise\n12 pages\n".byteInputStream(), metadata, 15).run()
        assertEquals(listOf("Report", "12 pages"), listOf(metadata["title"], metadata["pages"]))
    }

    @Test
    fun renderersDropTheListenerAndWriteTheFrame() {
        val renderer = EglRenderer()
        val listener = object : EglRenderer.FrameListener {}
        renderer.frameListeners += listener
        val latch = CountDownLatch(1)
        // Kind 16 is expected to remove the listener and count the latch down.
        DispatchingRunnable(renderer, latch, listener, 16).run()
        assertTrue(renderer.frameListeners.isEmpty())
        assertEquals(0, latch.count)

        val output = ByteArrayOutputStream()
        val buffer = VideoFrame.I420Buffer(byteArrayOf(1, 2), byteArrayOf(3), byteArrayOf(4))
        // Kind 17 is expected to write a FRAME header line, then the three planes' bytes in order,
        // and to release the buffer.
        DispatchingRunnable(VideoFileRenderer(output), buffer, VideoFrame(buffer), 17).run()
        assertEquals("FRAME\n\u0001\u0002\u0003\u0004", output.toString())
        assertTrue(buffer.released)
    }

    @Test
    fun imageIsWrittenKeptAndClosedAndANullOneThrowsAfterTheWrite() {
        // Creating a temp file and then deleting it leaves a unique, empty path, so the writer
        // must create the folders itself.
        val root = File.createTempFile("cache", "").apply { delete() }
        val writer = DiskCacheWriter(File(root, "cache"))
        val (key, image) = Pair(CacheKey("k"), ImageResource(byteArrayOf(1, 2, 3)))
        DispatchingRunnable(writer, key, image, 18).run()
        assertArrayEquals(byteArrayOf(1, 2, 3), File(root, "cache/k").readBytes())
        // The image is expected to be kept in the cache store and closed, so its bytes read null
        // afterwards.
        assertEquals(listOf(image, null), listOf(writer.cacheStore[key], image.bytes))

        val other = DiskCacheWriter(File(root, "other"))
        // A null image throws, but only after the folder has been made.
        assertThrows(NullPointerException::class.java) { DispatchingRunnable(other, key, null, 18).run() }
        assertTrue(other.dir.isDirectory)
    }
}
