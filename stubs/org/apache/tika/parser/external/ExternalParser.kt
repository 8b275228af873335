// Stand-in for Tika's ExternalParser: this source class takes the place of tika-core's, whose build has
// no `c`. It holds the metadata patterns that are read from an external tool's output.
package org.apache.tika.parser.external

import org.apache.tika.metadata.Metadata
import java.io.InputStream
import java.util.regex.Pattern

class ExternalParser(val metadataPatterns: Map<Pattern, String>) {
    companion object {
        @JvmStatic
        fun c(parser: ExternalParser, stream: InputStream, metadata: Metadata) {
            stream.bufferedReader().forEachLine { line ->
                for ((pattern, name) in parser.metadataPatterns) {
                    val match = pattern.matcher(line)
                    if (match.find()) {
                        metadata.add(name, if (match.groupCount() > 0) match.group(1) else match.group())
                    }
                }
            }
        }
    }
}
