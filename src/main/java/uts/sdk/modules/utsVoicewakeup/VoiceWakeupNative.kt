/*
 * Keeps the wake-word module's state in one object and drives WakeEngine from it. init has the
 * engine check the three keys and stores the default word. startListening, allowed only after a
 * successful init, registers a handler that records each heard word in pendingWakeWord and pushes
 * a wakeup event to wakeupCallback. checkWakeupEvent reads that pending word and clears it. Each
 * call except setWakeupCallback answers through its callback with a UTSJSONObject from result.
 * VoiceWakeupTest resets the internal fields before each case.
 */
package uts.sdk.modules.utsVoicewakeup

import io.dcloud.uts.UTSJSONObject
import wakeengine.WakeEngine

/**
 * The native side of the wake-word module: it drives the wake engine and answers each call from
 * Index.kt through its callback.
 */
object VoiceWakeupNative {
    /**
     * Set only by a successful init and never reset here; startListening refuses while it is
     * false.
     */
    internal var initialized = false
    internal var wakeWord = ""
    /**
     * Only reported, never consulted: starting twice or stopping while idle is not refused.
     */
    internal var listening = false
    internal var wakeupCallback: ((result: UTSJSONObject) -> Unit)? = null
    // A wake event not yet checked: the word that was heard.
    internal var pendingWakeWord: String? = null

    /**
     * A repeated key keeps its last value.
     */
    private fun result(vararg values: Pair<String, Any?>): UTSJSONObject {
        val obj = UTSJSONObject()
        for ((k, v) in values) obj[k] = v
        return obj
    }

    private fun state() = arrayOf("wakeWord" to wakeWord, "initialized" to initialized, "listening" to listening)

    fun testPlugin(callback: (result: UTSJSONObject) -> Unit) {
        callback(result("success" to true, "message" to "原生插件已连接", *state()))
    }

    /**
     * On refusal nothing is stored, so an earlier wake word and initialized flag survive a failed
     * init.
     */
    fun init(appId: String, apiKey: String, apiSecret: String, wakeWord: String, callback: (result: UTSJSONObject) -> Unit) {
        val error = WakeEngine.init(appId, apiKey, apiSecret)
        if (error != null) {
            callback(result("success" to false, "message" to error))
            return
        }
        this.wakeWord = wakeWord
        initialized = true
        callback(result("success" to true, "message" to "初始化成功", "wakeWord" to wakeWord))
    }

    fun startListening(wakeWord: String, callback: (result: UTSJSONObject) -> Unit) {
        if (!initialized) {
            callback(result("success" to false, "message" to "请先初始化"))
            return
        }
        // Example: after init with "你好小云", starting with "" listens for "你好小云".
        val word = if (wakeWord.isEmpty()) this.wakeWord else wakeWord
        // Each wake overwrites an unchecked pendingWakeWord, so two wakes before a check give one
        // event.
        WakeEngine.start(word) { heard ->
            pendingWakeWord = heard
            wakeupCallback?.invoke(result("event" to "wakeup", "wakeWord" to heard))
        }
        listening = true
        callback(result("success" to true, "message" to "开始监听", "wakeWord" to word))
    }

    fun setWakeupCallback(callback: (result: UTSJSONObject) -> Unit) {
        wakeupCallback = callback
    }

    fun checkWakeupEvent(callback: (result: UTSJSONObject) -> Unit) {
        val heard = pendingWakeWord
        pendingWakeWord = null
        callback(result("hasEvent" to (heard != null), "wakeWord" to (heard ?: "")))
    }

    /**
     * Leaves pendingWakeWord alone, so a wake heard before stopping can still be checked
     * afterwards.
     */
    fun stopListening(callback: (result: UTSJSONObject) -> Unit) {
        WakeEngine.stop()
        listening = false
        callback(result("success" to true, "message" to "已停止监听"))
    }

    fun getWakeWordInfo(callback: (result: UTSJSONObject) -> Unit) {
        callback(result(*state()))
    }
}
