/*
 * Runs kinds 4, 15 and 18 of DispatchingRunnable on the calling thread with input built here.
 * After each run it prints the state that kind was handed, so the effect can be seen.
 */
package example

import app.dispatch.DispatchingRunnable
import diskcache.DiskCacheWriter
import image.ImageResource
import java.util.regex.Pattern
import keys.CacheKey
import kotlin.io.path.createTempDirectory
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import viewstate.LayoutHolder
import viewstate.StateView
import viewstate.SurfaceHolder
import viewstate.ViewState

/** Runs kinds that need no Android runtime on input of its own and prints what came of them. */
fun main() {
    val state = ViewState()
    // The kind 4 test expects the resolved layout and then the text, so this should print [header,
    // Inbox].
    DispatchingRunnable(SurfaceHolder(StateView(state)), "Inbox", LayoutHolder("header", 0), 4).run()
    println("kind 4, surface shows: ${state.controller.shown}")

    // The kind 15 test takes a pattern's group as the value when it has one, so duration should
    // read 00:01:30.00.
    val parser = ExternalParser(mapOf(Pattern.compile("Duration: (\\S+)") to "duration"))
    val metadata = Metadata()
    DispatchingRunnable(parser, "Input #0\n  Duration: 00:01:30.00\n".byteInputStream(), metadata, 15).run()
    println("kind 15, metadata: $metadata")

    // The folder is a fresh temp folder, so the listing should show only kind 18's file: thumb, 6
    // bytes long, the length of pixels.
    val writer = DiskCacheWriter(createTempDirectory("cache").toFile())
    DispatchingRunnable(writer, CacheKey("thumb"), ImageResource("pixels".toByteArray()), 18).run()
    println("kind 18, cache folder holds: ${writer.dir.listFiles()!!.map { "${it.name} (${it.length()} bytes)" }}")
}
