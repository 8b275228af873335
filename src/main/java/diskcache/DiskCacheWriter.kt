/*
 * write makes the folder and then stores the image's bytes in a file named after the key.
 */
package diskcache

import image.ImageResource
import keys.CacheKey
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Writes images into the cache folder [dir] and keeps them in [cacheStore]. */
class DiskCacheWriter(val dir: File) {
    val cacheStore = ConcurrentHashMap<CacheKey, ImageResource>()

    fun write(key: CacheKey, resource: ImageResource?) {
        // The folder is made before the null check, so a null or closed image still leaves the
        // folder in place.
        dir.mkdirs()
        val bytes = resource?.bytes ?: return
        File(dir, key.name).writeBytes(bytes)
    }
}
