package uts.sdk.modules.utsVoicewakeup

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Test
import wakeengine.WakeEngine

/**
 * Example: plays the app runtime's part, calling Index.kt as JavaScript would.
 * Run it with: mvn -B -q test -Dtest=VoiceWakeupExample
 */
class VoiceWakeupExample {
  /**
   * Stands in for the callbacks JavaScript would pass. Each just prints what it is invoked with.
   */
  private fun printing(name: String) = object : UTSCallback() {
    override fun invoke(vararg args: Any?) = println("$name: ${args.joinToString()}")
  }

  @Test
  fun run() {
    val options = UTSJSONObject()
    options["appId"] = "demo-app"
    options["apiKey"] = "demo-key"
    options["apiSecret"] = "demo-secret"
    options["wakeWord"] = "小音小音"
    initByJs(options, printing("init"))
    setWakeupCallbackByJs(printing("wakeup"))
    // Empty options carry no wakeWord, so the word given to init is used.
    startListeningByJs(UTSJSONObject(), printing("startListening"))
    // Speech reaching the microphone.
    WakeEngine.hear("小音小音, 放首歌")
    checkWakeupEventByJs(printing("checkWakeupEvent"))
    getWakeWordInfoByJs(printing("getWakeWordInfo"))
    stopListeningByJs(printing("stopListening"))
    testPluginByJs(printing("testPlugin"))
    println("simpleTest: ${simpleTestByJs()}")
  }
}
