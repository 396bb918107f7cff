/*
 * Exercises the wake-word module through the ByJs entry points and their plain counterparts. It
 * feeds speech with WakeEngine.hear and reads each answer back from a recording callback. Because
 * VoiceWakeupNative and WakeEngine are single objects, freshState stops the engine and clears
 * every field before each test. Without that reset, one test's init or listener would leak into
 * the next. The cases cover init success and refusal, the default wake word, one-shot event
 * checks, silence after stop or before init, reuse of a callback's function and a wrong option
 * type.
 */
package uts.sdk.modules.utsVoicewakeup

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import wakeengine.WakeEngine

class VoiceWakeupTest {
  // What the runtime hands in: a callback that records each result.
  private class Recorder : UTSCallback() {
    val results = mutableListOf<UTSJSONObject>()
    val last get() = results.last()
    override fun invoke(vararg args: Any?) {
      // Expects a UTSJSONObject as the first argument; anything else fails the cast.
      results.add(args[0] as UTSJSONObject)
    }
  }

  private fun options(vararg values: Pair<String, Any?>) = UTSJSONObject().apply { values.forEach { this[it.first] = it.second } }

  /**
   * Three non-empty keys, which WakeEngine.init accepts.
   */
  private val keys = arrayOf("appId" to "id", "apiKey" to "key", "apiSecret" to "secret")

  @Before
  fun freshState() {
    WakeEngine.stop()
    VoiceWakeupNative.initialized = false
    VoiceWakeupNative.wakeWord = ""
    VoiceWakeupNative.listening = false
    VoiceWakeupNative.wakeupCallback = null
    VoiceWakeupNative.pendingWakeWord = null
  }

  @Test
  fun testPluginAndSimpleTestAnswer() {
    val cb = Recorder()
    testPluginByJs(cb)
    assertEquals(true, cb.last["success"])
    assertEquals(false, cb.last["initialized"])
    assertTrue(simpleTestByJs().contains("1.0.0"))
  }

  @Test
  fun initTakesTheKeysAndDefaultsTheWakeWord() {
    val cb = Recorder()
    initByJs(options(*keys), cb)
    assertEquals(true, cb.last["success"])
    getWakeWordInfoByJs(cb)
    // No wakeWord option was given, so this checks the default word.
    assertEquals("小音小音", cb.last["wakeWord"])
    assertEquals(true, cb.last["initialized"])
    assertEquals(false, cb.last["listening"])
  }

  @Test
  fun initFailsWhenTheEngineRefusesTheKeys() {
    val cb = Recorder()
    // Empty apiKey and apiSecret make the engine refuse, and initialized must stay false.
    initByJs(options("appId" to "id"), cb)
    assertEquals(false, cb.last["success"])
    getWakeWordInfoByJs(cb)
    assertEquals(false, cb.last["initialized"])
  }

  @Test
  fun wakeEventReachesTheCallbackAndIsCheckedOnce() {
    val cb = Recorder()
    val events = Recorder()
    initByJs(options(*keys, "wakeWord" to "你好小云"), cb)
    setWakeupCallbackByJs(events)
    startListeningByJs(options(), cb)
    assertEquals("你好小云", cb.last["wakeWord"])
    // A phrase without the wake word raises no event; the next one only contains it and still
    // matches.
    WakeEngine.hear("今天天气不错")
    assertEquals(0, events.results.size)
    WakeEngine.hear("嗯, 你好小云!")
    assertEquals("你好小云", events.last["wakeWord"])
    checkWakeupEventByJs(cb)
    assertEquals(true, cb.last["hasEvent"])
    assertEquals("你好小云", cb.last["wakeWord"])
    // The first check cleared the event, so the second reports none.
    checkWakeupEventByJs(cb)
    assertEquals(false, cb.last["hasEvent"])
  }

  @Test
  fun nothingIsHeardAfterStop() {
    val cb = Recorder()
    // The plain init and startListening take Kotlin lambdas instead of a UTSCallback.
    init(options(*keys)) {}
    startListening(options("wakeWord" to "开始")) {}
    stopListeningByJs(cb)
    assertEquals(true, cb.last["success"])
    // After stop the engine has no word, so hear reports nothing.
    WakeEngine.hear("开始")
    checkWakeupEvent { cb.results.add(it) }
    assertEquals(false, cb.last["hasEvent"])
    getWakeWordInfo { cb.results.add(it) }
    assertEquals(false, cb.last["listening"])
  }

  @Test
  fun startBeforeInitFailsAndListensForNothing() {
    val cb = Recorder()
    startListeningByJs(options("wakeWord" to "小音"), cb)
    assertEquals(false, cb.last["success"])
    // startListening refused, so nothing was registered with the engine to be heard.
    WakeEngine.hear("小音")
    checkWakeupEvent { cb.results.add(it) }
    assertEquals(false, cb.last["hasEvent"])
  }

  @Test
  fun byJsReusesTheCallbacksFunction() {
    val cb = Recorder()
    val kept = mutableListOf<UTSJSONObject>()
    val fn = { result: UTSJSONObject -> kept.add(result); Unit }
    // With fnJS set, the test expects the result to reach fn and never Recorder.invoke, and fnJS
    // to stay the same object.
    cb.setFnJS(fn)
    testPluginByJs(cb)
    assertSame(fn, cb.getFnJS())
    assertEquals(1, kept.size)
    assertEquals(0, cb.results.size)
  }

  @Test(expected = ClassCastException::class)
  fun nonStringOptionThrows() {
    // A non-string wakeWord option must fail with ClassCastException.
    init(options(*keys, "wakeWord" to 42)) {}
  }
}
