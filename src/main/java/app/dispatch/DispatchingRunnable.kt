/*
 * Runs many unrelated deferred actions from one Runnable: the integer kind picks a branch in
 * run(), and that branch casts the three generic slots target, argument and extra to the types it
 * needs. Construction only stores the inputs, and nothing happens until run() is called by
 * whatever executor or handler received the object. The callback field is read only by kind 5 and
 * is set only by the secondary constructor, which always fixes kind at 5. Each cast is unchecked,
 * so pairing a kind with the wrong slot types fails with ClassCastException inside run(). Any kind
 * not matched by 0 through 19 falls into the else branch, the query-queue update.
 */
package app.dispatch

import adapter.PagerAdapterHolder
import audio.ReleaseCallback
import channel.ChannelRequest
import collections.ItemSource
import collections.ItemWrapper
import diagnostics.ErrorInfo
import diskcache.DiskCacheWriter
import emojicompat.EmojiCompatLoader
import errors.ErrorLogger
import failure.FailureListener
import failure.FailureResult
import fontprovider.FontLoadListener
import fontprovider.FontRequestResult
import fonts.FontProvider
import image.ImageResource
import intents.IntentHandler
import keys.CacheKey
import loader.EmojiLoadCallback
import media.ResultHolder
import media.ResultItem
import media.ResultListener
import options.QueryOptions
import pager.PagerHost
import pigeon.WebViewPigeon
import playback.CallbackHolder
import playback.SessionOptions
import query.QueryHolder
import results.QueryResult
import scheduling.ScheduleEventTask
import scheduling.TransportRuntime
import tracking.QueueTracker
import transport.EventData
import transport.TransportContext
import viewstate.LayoutHolder
import viewstate.SurfaceHolder
import viewstate.ViewState
import webview.ChannelResult
import webview.ResultCallback
import webview.WebViewHolder

import android.content.Intent
import android.media.AudioTrack
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.fragment.app.D0_2
import androidx.fragment.app.e_2
import androidx.fragment.app.m_2
import androidx.fragment.app.s0_2

import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.gms.tasks.TaskCompletionSource
import com.onesignal.core.internal.application.impl.ApplicationService
import com.reactnativepagerview.PagerViewViewManager

import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

import kotlin.jvm.internal.Ref

import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import org.webrtc.EglRenderer
import org.webrtc.VideoFileRenderer
import org.webrtc.VideoFrame

/**
 * Runs one of several deferred actions; [kind] selects the action and
 * [target], [argument] and [extra] carry its inputs.
 */
class DispatchingRunnable(
    val target: Any?,
    val argument: Any?,
    val extra: Any?,
    val kind: Int
) : Runnable {
    /**
     * Stays null unless the secondary constructor set it. Kind 5 reads it only through safe calls,
     * so a kind-5 object built with the primary constructor reports no outcome.
     */
    private var callback: ResultCallback? = null

    /**
     * Maps runtime to target, context to argument and event to extra. The callback does not go
     * into a slot, which is why it needs its own field.
     */
    constructor(
        runtime: TransportRuntime,
        transportContext: TransportContext,
        callback: ResultCallback,
        event: EventData
    ) : this(runtime, transportContext, event, 5) {
        this.callback = callback
    }

    /**
     * Each branch reads only the slots its kind defines. No branch falls through to another, and
     * only kinds 5 and 13 catch exceptions.
     */
    override fun run() {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val track = target as AudioTrack
                @Suppress("UNCHECKED_CAST")
                val handler = argument as Handler
                @Suppress("UNCHECKED_CAST")
                val callback = extra as ReleaseCallback?
                try {
                    // Flushing and releasing sit inside try, so the callback post and the executor
                    // bookkeeping below still run if either call throws.
                    track.flush()
                    track.release()
                } finally {
                    // The release task is posted only while the handler's looper thread is alive,
                    // because a task posted to a finished thread would never run.
                    if (handler.looper.thread.isAlive) {
                        handler.post(ReleaseTask(callback, 0))
                    }
                    // The counter is shared by all users of the executor and changed only under
                    // this lock. For example, a count of 2 drops to 1 and the executor is kept; a
                    // count of 1 drops to 0, and the executor is shut down and its reference
                    // cleared.
                    synchronized(SharedExecutorHolder.lock) {
                        SharedExecutorHolder.count--
                        if (SharedExecutorHolder.count == 0) {
                            SharedExecutorHolder.executor!!.shutdown()
                            SharedExecutorHolder.executor = null
                        }
                    }
                }
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val client = target as WebViewHolder
                @Suppress("UNCHECKED_CAST")
                val webView = argument as WebView
                @Suppress("UNCHECKED_CAST")
                val request = extra as ClientCertRequest
                // The holder must still be registered in the instance manager. If it is not, an
                // error is reported and nothing is sent over the channel.
                val registry = client.client.registry
                if (!registry.manager.containsInstance(client)) {
                    ErrorLogger.report(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    // The request goes out on the registry's messenger, encoded with the
                    // registry's codec. The reply is handled asynchronously by the given
                    // ResultCallback, so this branch returns without waiting.
                    ChannelRequest(
                        registry.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                        registry.codec(),
                        null
                    ).send(
                        WebViewPigeon.createRequest(client, webView, request),
                        ResultCallback(ChannelResult(2), 12)
                    )
                }
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val client = target as WebViewHolder
                @Suppress("UNCHECKED_CAST")
                val webView = argument as WebView
                @Suppress("UNCHECKED_CAST")
                val request = extra as WebResourceRequest
                // Same registration check and channel send as kind 1, but for a resource-loading
                // request and on its own channel name.
                val registry = client.client.registry
                if (!registry.manager.containsInstance(client)) {
                    ErrorLogger.report(
                        "missing-instance-error",
                        "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    ChannelRequest(
                        registry.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                        registry.codec(),
                        null
                    ).send(
                        WebViewPigeon.createRequest(client, webView, request),
                        ResultCallback(ChannelResult(2), 13)
                    )
                }
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val pager = target as PagerHost
                @Suppress("UNCHECKED_CAST")
                val viewManager = argument as PagerViewViewManager
                @Suppress("UNCHECKED_CAST")
                val adapterHolder = extra as PagerAdapterHolder
                PagerViewViewManager.a(pager, viewManager, adapterHolder)
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                val surface = (target as SurfaceHolder).view
                @Suppress("UNCHECKED_CAST")
                val newState = argument as String?
                @Suppress("UNCHECKED_CAST")
                val layoutHolder = extra as LayoutHolder
                // The new text, which may be null, is written onto the view's current state before
                // the layout is resolved.
                val currentState = surface.state as ViewState
                currentState.text = newState
                val layout = layoutHolder.resolve()
                val controller = currentState.controller
                // Only a non-null layout is cached, under the holder's index, and only then is the
                // controller marked dirty. refresh() runs in either case.
                if (layout != null) {
                    controller.surfaceState.viewCache.layouts.put(layoutHolder.index(), layout)
                    controller.dirty = true
                }
                controller.refresh()
            }
            5 -> {
                @Suppress("UNCHECKED_CAST")
                val runtime = target as TransportRuntime
                @Suppress("UNCHECKED_CAST")
                val ctx = argument as TransportContext
                @Suppress("UNCHECKED_CAST")
                val event = extra as EventData?
                val backendName = ctx.backendName
                val logger = TransportRuntime.logger
                try {
                    // Backends are looked up by the context's name, and an unregistered name logs a
                    // warning and fails the callback.
                    val backend = runtime.backends[backendName]
                    if (backend != null) {
                        // The backend builds a transport from the event, which may be null. A
                        // separate task then schedules it on the runtime's scheduler, so this
                        // branch never sends anything itself.
                        val transport = backend.create(event)
                        val task = ScheduleEventTask(runtime, ctx, transport, callback, 0)
                        runtime.scheduler.execute(task)
                    } else {
                        // An unregistered name completes the callback with
                        // IllegalArgumentException carrying the same message that was logged.
                        val msg = "Transport backend '$backendName' is not registered"
                        logger.warning(msg)
                        callback?.cb?.invoke(Result.failure(IllegalArgumentException(msg)))
                    }
                } catch (e: Exception) {
                    // Exceptions are logged and handed to the callback, so scheduling never throws
                    // into the thread that runs this action.
                    logger.warning("Error scheduling event ${e.message}")
                    callback?.cb?.invoke(Result.failure(e))
                }
            }
            6 -> {
                @Suppress("UNCHECKED_CAST")
                val holder = target as CallbackHolder
                @Suppress("UNCHECKED_CAST")
                val source = argument as ItemSource
                @Suppress("UNCHECKED_CAST")
                val currentItem = extra as ResultItem?
                val items = source.items()
                // The registry config must be set before this runs, or the !! throws.
                val config = holder.registry.config!!
                val callbacks = holder.registry.callbacks
                // The item list is always replaced. first and current change only when the list is
                // non-empty, so an empty list leaves their earlier values in place, and a
                // non-empty list needs a non-null current item.
                callbacks.items = ItemWrapper.wrap(items)
                if (!items.isEmpty()) {
                    @Suppress("UNCHECKED_CAST")
                    callbacks.first = items[0] as ResultItem
                    callbacks.current = currentItem!!
                }
                // The session is created at most once, from the wrapped items, first item and
                // options. Later runs reuse the cached session and only push fresh metadata.
                if (callbacks.cached == null) {
                    callbacks.cached = QueueTracker.createSession(
                        config,
                        callbacks.items as ItemWrapper,
                        callbacks.first as ResultItem?,
                        callbacks.options as SessionOptions?
                    )
                }
                callbacks.update(config.metadata())
            }
            7 -> {
                @Suppress("UNCHECKED_CAST")
                val failureResult = target as FailureResult
                @Suppress("UNCHECKED_CAST")
                val listener = argument as FailureListener
                @Suppress("UNCHECKED_CAST")
                val error = extra as Exception?
                listener.onFailure(failureResult.code, failureResult.payload, error)
            }
            8 -> {
                @Suppress("UNCHECKED_CAST")
                val lock = target as ReentrantLock
                @Suppress("UNCHECKED_CAST")
                val flag = argument as Ref.BooleanRef
                @Suppress("UNCHECKED_CAST")
                val condition = extra as Condition
                // The flag makes the signal happen at most once: a second run finds it true and
                // does nothing. The lock is held because Condition.signal requires owning the lock
                // the condition belongs to. Setting the flag under that lock also means a waiter
                // that checks the flag before waiting cannot miss a signal sent early.
                lock.lock()
                try {
                    if (!flag.element) {
                        flag.element = true
                        condition.signal()
                    }
                } finally {
                    lock.unlock()
                }
            }
            9 -> {
                @Suppress("UNCHECKED_CAST")
                val container = target as ViewGroup
                @Suppress("UNCHECKED_CAST")
                val view = argument as View?
                @Suppress("UNCHECKED_CAST")
                val animationInfo = extra as e_2
                // Ending the view transition lets the container finish removing a view it had kept
                // during an animation. The animation info is notified only after that.
                container.endViewTransition(view)
                animationInfo.c.a.c(animationInfo)
            }
            10 -> {
                @Suppress("UNCHECKED_CAST")
                val transitionInfo = extra as m_2
                @Suppress("UNCHECKED_CAST")
                val inFragment = (target as D0_2).c
                @Suppress("UNCHECKED_CAST")
                val outFragment = (argument as D0_2).c
                // Reading the shared transition support field makes sure it is initialized.
                s0_2.a
                // The flag picks whose transition callback is read: true reads the argument slot's
                // fragment, false reads the target slot's fragment. The returned value is
                // discarded.
                if (transitionInfo.o) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
            }
            11 -> {
                @Suppress("UNCHECKED_CAST")
                val manager = target as ReactInstanceManager
                @Suppress("UNCHECKED_CAST")
                val listeners = argument as Array<ReactInstanceEventListener>
                @Suppress("UNCHECKED_CAST")
                val reactContext = extra as ReactApplicationContext
                ReactInstanceManager.f(manager, listeners, reactContext)
            }
            12 -> {
                @Suppress("UNCHECKED_CAST")
                val service = target as ApplicationService
                @Suppress("UNCHECKED_CAST")
                val runnable = argument as Runnable
                @Suppress("UNCHECKED_CAST")
                val applicationService = extra as ApplicationService
                ApplicationService.b(service, runnable, applicationService)
            }
            13 -> {
                @Suppress("UNCHECKED_CAST")
                val emojiCompat = target as EmojiCompatLoader
                @Suppress("UNCHECKED_CAST")
                val delegate = argument as EmojiLoadCallback
                @Suppress("UNCHECKED_CAST")
                val worker = extra as ThreadPoolExecutor
                try {
                    // A null lookup result is turned into an exception, so the no-provider case
                    // takes the same failure path as any other error.
                    val providerResult = FontProvider.find(emojiCompat.context)
                    if (providerResult == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val result = providerResult.value as FontRequestResult
                    // The worker is assigned under the result's own lock, so readers holding that
                    // lock see it before loading starts.
                    synchronized(result.lock) {
                        result.executor = worker
                    }
                    // Loading continues asynchronously. The listener receives both the delegate
                    // and the worker so it can report the outcome and use the pool.
                    providerResult.value.load(
                        FontLoadListener(delegate, worker)
                    )
                } catch (e: Throwable) {
                    // Any Throwable, including the missing-provider case, is reported to the
                    // delegate first. The worker pool is then shut down, since no load will use
                    // it.
                    delegate.onFailure(e)
                    worker.shutdown()
                }
            }
            14 -> {
                @Suppress("UNCHECKED_CAST")
                val handler = target as IntentHandler
                @Suppress("UNCHECKED_CAST")
                val intent = argument as Intent?
                @Suppress("UNCHECKED_CAST")
                val completionSource = extra as TaskCompletionSource<Any?>
                // The completion source is completed with null even if handling throws, and the
                // exception still propagates afterward. This branch must be the only place that
                // completes it, because Task completion sources reject a second result.
                try {
                    handler.handle(intent)
                } finally {
                    completionSource.setResult(null)
                }
            }
            15 -> {
                @Suppress("UNCHECKED_CAST")
                val parser = target as ExternalParser
                @Suppress("UNCHECKED_CAST")
                val stream = argument as InputStream
                @Suppress("UNCHECKED_CAST")
                val metadata = extra as Metadata
                ExternalParser.c(parser, stream, metadata)
            }
            16 -> {
                @Suppress("UNCHECKED_CAST")
                val renderer = target as EglRenderer
                @Suppress("UNCHECKED_CAST")
                val latch = argument as CountDownLatch
                @Suppress("UNCHECKED_CAST")
                val listener = extra as EglRenderer.FrameListener
                EglRenderer.e(renderer, latch, listener)
            }
            17 -> {
                @Suppress("UNCHECKED_CAST")
                val renderer = target as VideoFileRenderer
                @Suppress("UNCHECKED_CAST")
                val buffer = argument as VideoFrame.I420Buffer
                @Suppress("UNCHECKED_CAST")
                val frame = extra as VideoFrame
                VideoFileRenderer.d(renderer, buffer, frame)
            }
            18 -> {
                @Suppress("UNCHECKED_CAST")
                val writer = target as DiskCacheWriter
                @Suppress("UNCHECKED_CAST")
                val key = argument as CacheKey
                @Suppress("UNCHECKED_CAST")
                val ref = extra as ImageResource?
                try {
                    // The resource is put into the cache store and then closed even when the disk
                    // write throws. A null reference fails at the !! inside finally.
                    writer.write(key, ref)
                } finally {
                    writer.cacheStore.put(key, ref!!)
                    ref.close()
                }
            }
            19 -> {
                @Suppress("UNCHECKED_CAST")
                val holder = target as ResultHolder
                @Suppress("UNCHECKED_CAST")
                val listener = argument as ResultListener
                @Suppress("UNCHECKED_CAST")
                val error = extra as ErrorInfo?
                listener.onResult(holder.code, holder.payload, error)
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val holder = target as QueryHolder
                @Suppress("UNCHECKED_CAST")
                val source = argument as ItemSource
                @Suppress("UNCHECKED_CAST")
                val currentItem = extra as QueryResult?
                val items = source.items()
                // The registry handler must be set before this runs, or the !! throws.
                val handler = holder.registry.handler!!
                val callbacks = holder.registry.callbacks
                // Mirrors kind 6 with query types. Items are always replaced, while first and
                // current change only for a non-empty list, and a non-empty list needs a non-null
                // current result.
                callbacks.items = ItemWrapper.wrap(items)
                if (!items.isEmpty()) {
                    @Suppress("UNCHECKED_CAST")
                    callbacks.first = items[0] as QueryResult
                    callbacks.current = currentItem!!
                }
                // The query is built once, lazily, and reused afterward. Every run then updates it
                // with the handler's current timeline.
                if (callbacks.cached == null) {
                    callbacks.cached = QueueTracker.createQuery(
                        handler,
                        callbacks.items as ItemWrapper,
                        callbacks.first as QueryResult?,
                        callbacks.options as QueryOptions?
                    )
                }
                callbacks.updateQuery(handler.timeline())
            }
        }
    }
}
