/*
 * Exposes the voice-wakeup plugin to the UTS layer as top-level functions, each forwarding to
 * VoiceWakeupNative, with results delivered through a callback taking a UTSJSONObject. The
 * option-taking functions pull string fields out of the UTSJSONObject with defaults before
 * forwarding. Each ByJs variant turns a UTSCallback into a Kotlin function and then calls its
 * plain counterpart, so both entry paths reach the same native call.
 */
package uts.sdk.modules.utsVoicewakeup

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

// 测试插件方法
fun testPlugin(callback: (result: UTSJSONObject) -> Unit) {
    VoiceWakeupNative.testPlugin(callback)
}

// 初始化语音唤醒
fun init(options: UTSJSONObject, callback: (result: UTSJSONObject) -> Unit) {
    // A missing key becomes "" and a missing wakeWord becomes "小音小音". A value that is present but
    // not a String makes the cast throw.
    val appId = (options["appId"] ?: "") as String
    val apiKey = (options["apiKey"] ?: "") as String
    val apiSecret = (options["apiSecret"] ?: "") as String
    val wakeWord = (options["wakeWord"] ?: "小音小音") as String
    
    VoiceWakeupNative.init(appId, apiKey, apiSecret, wakeWord, callback)
}

// 开始监听唤醒词
@Throws(InterruptedException::class)
fun startListening(options: UTSJSONObject, callback: (result: UTSJSONObject) -> Unit) {
    // Unlike init, a missing wakeWord here becomes "" rather than the default phrase.
    val wakeWord = (options["wakeWord"] ?: "") as String
    VoiceWakeupNative.startListening(wakeWord, callback)
}

// 设置唤醒事件回调
fun setWakeupCallback(callback: (result: UTSJSONObject) -> Unit) {
    VoiceWakeupNative.setWakeupCallback(callback)
}

// 检查唤醒事件
fun checkWakeupEvent(callback: (result: UTSJSONObject) -> Unit) {
    VoiceWakeupNative.checkWakeupEvent(callback)
}

// 停止监听
fun stopListening(callback: (result: UTSJSONObject) -> Unit) {
    VoiceWakeupNative.stopListening(callback)
}

// 获取唤醒词信息
fun getWakeWordInfo(callback: (result: UTSJSONObject) -> Unit) {
    VoiceWakeupNative.getWakeWordInfo(callback)
}

// 简单测试方法（不依赖SDK）
fun simpleTest(): String {
    // Returns a fixed string without touching VoiceWakeupNative, so it works even if native setup
    // fails.
    return "UTS 插件已加载！版本: 1.0.0 (Android)"
}

// JavaScript 兼容的方法
fun initByJs(options: UTSJSONObject, callback: UTSCallback) {
    // An existing fnJS is reused. Otherwise a lambda that forwards to callback.invoke is installed
    // and read back, so repeated calls share one function. The unchecked cast assumes fnJS accepts
    // a single UTSJSONObject. The other ByJs functions repeat this pattern.
    val fnJS = if (callback.getFnJS() != null) { 
        callback.getFnJS()
    } else {
        callback.setFnJS { result: UTSJSONObject ->
            callback.invoke(result)
        }
        callback.getFnJS()
    }
    init(options, fnJS as ((result: UTSJSONObject) -> Unit))
}

@Throws(InterruptedException::class)
fun startListeningByJs(options: UTSJSONObject, callback: UTSCallback) {
    val fnJS = if (callback.getFnJS() != null) { 
        callback.getFnJS()
    } else {
        callback.setFnJS { result: UTSJSONObject ->
            callback.invoke(result)
        }
        callback.getFnJS()
    }
    startListening(options, fnJS as ((result: UTSJSONObject) -> Unit))
}

fun setWakeupCallbackByJs(callback: UTSCallback) {
    val fnJS = if (callback.getFnJS() != null) { 
        callback.getFnJS()
    } else {
        callback.setFnJS { result: UTSJSONObject ->
            callback.invoke(result)
        }
        callback.getFnJS()
    }
    setWakeupCallback(fnJS as ((result: UTSJSONObject) -> Unit))
}

fun checkWakeupEventByJs(callback: UTSCallback) {
    val fnJS = if (callback.getFnJS() != null) { 
        callback.getFnJS()
    } else {
        callback.setFnJS { result: UTSJSONObject ->
            callback.invoke(result)
        }
        callback.getFnJS()
    }
    checkWakeupEvent(fnJS as ((result: UTSJSONObject) -> Unit))
}

fun stopListeningByJs(callback: UTSCallback) {
    val fnJS = if (callback.getFnJS() != null) { 
        callback.getFnJS()
    } else {
        callback.setFnJS { result: UTSJSONObject ->
            callback.invoke(result)
        }
        callback.getFnJS()
    }
    stopListening(fnJS as ((result: UTSJSONObject) -> Unit))
}

fun testPluginByJs(callback: UTSCallback) {
    val fnJS = if (callback.getFnJS() != null) { 
        callback.getFnJS()
    } else {
        callback.setFnJS { result: UTSJSONObject ->
            callback.invoke(result)
        }
        callback.getFnJS()
    }
    testPlugin(fnJS as ((result: UTSJSONObject) -> Unit))
}

fun getWakeWordInfoByJs(callback: UTSCallback) {
    val fnJS = if (callback.getFnJS() != null) { 
        callback.getFnJS()
    } else {
        callback.setFnJS { result: UTSJSONObject ->
            callback.invoke(result)
        }
        callback.getFnJS()
    }
    getWakeWordInfo(fnJS as ((result: UTSJSONObject) -> Unit))
}

/**
 * This has no callback to adapt, so it simply returns simpleTest's string.
 */
fun simpleTestByJs(): String {
    return simpleTest()
}
