// Stand-in for the outside wake-word engine and the device microphone behind it, which can't be
// had here: it takes the engine's three keys, listens for one word, and hear() stands for speech
// reaching the microphone, given as text.
package wakeengine

object WakeEngine {
    private var word: String? = null
    private var onWake: ((word: String) -> Unit)? = null

    /** Answers null when the keys are taken, else why they are refused. */
    fun init(appId: String, apiKey: String, apiSecret: String): String? =
        if (appId.isEmpty() || apiKey.isEmpty() || apiSecret.isEmpty()) "appId, apiKey 和 apiSecret 不能为空" else null

    fun start(word: String, onWake: (word: String) -> Unit) {
        this.word = word
        this.onWake = onWake
    }

    fun stop() {
        word = null
        onWake = null
    }

    fun hear(phrase: String) {
        val w = word ?: return
        if (phrase.contains(w)) onWake?.invoke(w)
    }
}
