package app.bridge

/** The product this build carries: Reset, whose page keeps its keys under "reset.v1.". */
object ProductInfo {
    @Volatile private var prefixes: List<String>? = null

    /** The prefixes of the keys that the page may store; the product is loaded on first use. */
    val storagePrefixes: List<String> get() = prefixes ?: ensureLoaded()

    /** Loads this build's product once; later calls return it as it is. */
    @Synchronized fun ensureLoaded(): List<String> = prefixes ?: listOf("reset.v1.").also { prefixes = it }

    fun initialize() = ensureLoaded()

    fun openProductPicker() = BackendTask(0).run()
}
