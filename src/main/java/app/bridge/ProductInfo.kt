/*
 * Holds the storage prefixes, built on first access. ensureLoaded and initialize both return that
 * list, and openProductPicker runs BackendTask(0) on the caller's thread.
 */
package app.bridge

/** The product this build carries: Reset, whose page keeps its keys under "reset.v1.". */
object ProductInfo {
    /** The prefixes of the keys that the page may store; the product is loaded on first use. */
    val storagePrefixes: List<String> by lazy { listOf("reset.v1.") }

    /** Loads this build's product once; later calls return it as it is. */
    fun ensureLoaded(): List<String> = storagePrefixes

    fun initialize() = ensureLoaded()

    fun openProductPicker() = BackendTask(0).run()
}
