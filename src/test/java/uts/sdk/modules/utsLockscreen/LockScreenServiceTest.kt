/*
 * Runs LockScreenService under Robolectric as Android would. start hands the intent to the shadow
 * application, and the tests replay it through a ServiceController. The tests then read the
 * foreground notification: its texts, buttons, channel, custom layouts, media style and tap
 * target. Button taps are replayed as new start commands carrying the intent saved in the action's
 * PendingIntent. tearDown clears LockScreenNative's listener, token and artwork, because that
 * object outlives each test.
 */
package uts.sdk.modules.utsLockscreen

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.session.MediaSession
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LockScreenServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(NotificationManager::class.java)

  @After
  fun tearDown() {
    // Without this, a token or artwork set by one test would turn on media style in the next.
    LockScreenNative.setActionListener(null)
    LockScreenNative.setSessionToken(null)
    LockScreenNative.setArtwork(null)
  }

  // Calls start as the caller does, then runs the service with the intent that start handed to Android.
  private fun start(lyric: String = "第一句", isPlaying: Boolean = true): ServiceController<LockScreenService> {
    LockScreenService.start(app, "晴天", "周杰伦", "叶惠美", lyric, "第二句", isPlaying)
    val intent = shadowOf(app).nextStartedService
    // Flags 0 and start id 1; the button-tap test later sends start id 2 on the same controller.
    return Robolectric.buildService(LockScreenService::class.java, intent).create().startCommand(0, 1)
  }

  /**
   * The notification last passed to startForeground, not the one posted most recently.
   */
  private fun notificationOf(controller: ServiceController<LockScreenService>): Notification =
    shadowOf(controller.get()).lastForegroundNotification

  private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

  private fun Notification.actionTitles() = actions.map { it.title.toString() }

  @Test
  fun startShowsTheSongInTheForeground() {
    val n = notificationOf(start())
    assertEquals("晴天", n.text(Notification.EXTRA_TITLE))
    assertEquals("第一句", n.text(Notification.EXTRA_TEXT))
    assertEquals("周杰伦", n.text(Notification.EXTRA_SUB_TEXT))
    assertEquals(listOf("上一首", "暂停", "下一首"), n.actionTitles())
    assertEquals("media_playback", n.channelId)
    // A second start must reuse the one "media_playback" channel rather than add another.
    start()
    assertEquals(listOf("media_playback"), nm.notificationChannels.map { it.id })
    // Inflating the RemoteViews checks the custom layouts. The collapsed one shows the current
    // lyric, and the expanded one adds the title and the next lyric.
    assertEquals("第一句", n.contentView.apply(app, null).findViewById<TextView>(R.id.media_lyric).text.toString())
    val expanded = n.bigContentView.apply(app, null)
    assertEquals("晴天", expanded.findViewById<TextView>(R.id.media_title).text.toString())
    assertEquals("第二句", expanded.findViewById<TextView>(R.id.media_lyric_next).text.toString())
  }

  @Test
  fun textAndPlayButtonFollowLyricAndPlayingState() {
    val n = notificationOf(start(lyric = "", isPlaying = false))
    // An empty lyric makes the text fall back to the artist and the subtext to the album.
    // isPlaying false turns the middle button into "播放".
    assertEquals("周杰伦", n.text(Notification.EXTRA_TEXT))
    assertEquals("叶惠美", n.text(Notification.EXTRA_SUB_TEXT))
    assertEquals(listOf("上一首", "播放", "下一首"), n.actionTitles())
  }

  @Test
  fun stopEndsTheServiceAndItsNotification() {
    val controller = start()
    assertNotNull(shadowOf(nm).getNotification(1001))
    LockScreenService.stop(app)
    assertEquals(ComponentName(app, LockScreenService::class.java), shadowOf(app).nextStoppedService.component)
    // stop only sends the stop request; the notification 1001 is gone only after the service is
    // destroyed.
    controller.destroy()
    assertNull(shadowOf(nm).getNotification(1001))
  }

  @Test
  fun buttonTapReachesTheListenerWithoutANewNotification() {
    val got = mutableListOf<String>()
    LockScreenNative.setActionListener { got.add(it) }
    val controller = start()
    val n = notificationOf(controller)
    // actions[1] is the middle play/pause button; savedIntent is what a tap would deliver.
    val pause = shadowOf(n.actions[1].actionIntent).savedIntent
    controller.withIntent(pause).startCommand(0, 2)
    assertEquals(listOf("pause"), got)
    // assertSame proves the tap only dispatches "pause" and posts no new foreground notification.
    assertSame(n, notificationOf(controller))
  }

  @Test
  fun stickyRestartShowsTheDefaults() {
    val controller = Robolectric.buildService(LockScreenService::class.java).create()
    // A null intent is what Android passes on a sticky restart. The service must then show the
    // "正在播放" title and a pause button.
    controller.get().onStartCommand(null, 0, 1)
    val n = notificationOf(controller)
    assertEquals("正在播放", n.text(Notification.EXTRA_TITLE))
    assertEquals(listOf("上一首", "暂停", "下一首"), n.actionTitles())
  }

  @Test
  fun refusedForegroundStopsTheService() {
    val service = Robolectric.buildService(LockScreenService::class.java).create().get()
    // Makes startForeground throw, as when Android refuses a foreground start. The service must
    // answer START_NOT_STICKY and stop itself.
    shadowOf(service).setThrowInStartForeground(IllegalStateException("refused"))
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun mediaStyleAndArtworkOnlyWithTheCallersSession() {
    // Without the caller's session token the notification has no MediaStyle template.
    assertNull(notificationOf(start()).extras.getString(Notification.EXTRA_TEMPLATE))
    val session = MediaSession(app, "test")
    LockScreenNative.setSessionToken(session.sessionToken)
    LockScreenNative.setArtwork(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
    val n = notificationOf(start())
    assertEquals(Notification.MediaStyle::class.java.name, n.extras.getString(Notification.EXTRA_TEMPLATE))
    assertEquals(session.sessionToken, n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token::class.java))
    // All three buttons are shown in the compact view; the artwork becomes the large icon.
    assertEquals(listOf(0, 1, 2), n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS)!!.toList())
    assertNotNull(n.getLargeIcon())
  }

  @Test
  fun tapOpensTheLaunchActivityWhenThereIsOne() {
    // With no launcher activity registered there is no content intent.
    assertNull(notificationOf(start()).contentIntent)
    val launcher = ComponentName(app, "uts.sdk.modules.utsLockscreen.HostActivity")
    val pm = shadowOf(app.packageManager)
    pm.addActivityIfNotPresent(launcher)
    // Registers an activity with the MAIN/LAUNCHER filter, so a tap now opens it.
    pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    val tap = shadowOf(notificationOf(start()).contentIntent)
    assertEquals(true, tap.isActivity)
    assertEquals(launcher, tap.savedIntent.component)
  }
}
