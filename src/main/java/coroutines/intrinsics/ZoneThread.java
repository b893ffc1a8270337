package coroutines.intrinsics;

/**
 * The JVM part under CoroutineIntrinsics. The Kotlin library's own part of that facade is
 * package-private to kotlin.coroutines.intrinsics, so it can't be the base here; nothing calls a
 * member of it.
 */
abstract class ZoneThread {
}
