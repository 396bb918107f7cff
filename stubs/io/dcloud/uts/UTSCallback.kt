// Stand-in for the app runtime's io.dcloud.uts.UTSCallback, which no registry serves: the runtime
// hands in a subclass whose invoke calls a JavaScript function; fnJS is the Kotlin function kept for it.
package io.dcloud.uts

abstract class UTSCallback {
    private var fnJS: Any? = null

    fun getFnJS(): Any? = fnJS

    fun setFnJS(fn: Any?) {
        fnJS = fn
    }

    abstract fun invoke(vararg args: Any?)
}
