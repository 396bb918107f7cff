package uts.sdk.modules.utsLockscreen

import android.app.Notification
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Example: plays the caller and Android's part for LockScreenService (Robolectric is the host).
 * Run it with: mvn -B -q test -Dtest=LockScreenExample
 */
@RunWith(RobolectricTestRunner::class)
class LockScreenExample {
  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    LockScreenNative.setActionListener { action -> println("listener got: $action") }
    LockScreenService.start(context, "晴天", "周杰伦", "叶惠美", "故事的小黄花", "从出生那年就飘着", true)
    // Android runs the service with the intent that start handed to it.
    val controller = Robolectric.buildService(LockScreenService::class.java, shadowOf(context).nextStartedService)
      .create().startCommand(0, 1)
    // This is the notification the service passed to startForeground. The title, text and subtext
    // are the song name, the current lyric and the artist.
    val n = shadowOf(controller.get()).lastForegroundNotification
    println("title: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}")
    println("text: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
    println("subtext: ${n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)}")
    println("actions: ${n.actions.joinToString { it.title }}")
    // The user taps pause.
    controller.withIntent(shadowOf(n.actions[1].actionIntent).savedIntent).startCommand(0, 2)
    LockScreenService.stop(context)
    println("stop sent: ${shadowOf(context).nextStoppedService.component?.className}")
    // stop only asks Android to stop the service. destroy plays Android's part and ends it.
    controller.destroy()
  }
}
