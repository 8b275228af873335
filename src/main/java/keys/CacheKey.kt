/*
 * One name that serves both as the key in the cache map and as the cache file name.
 */
package keys

data class CacheKey(val name: String)
