/*
 * Runs a foreground media-playback service that shows one lock-screen notification with track
 * title, artist, lyric lines and previous, play-or-pause and next buttons. The companion start()
 * packs the track data into an ACTION_START intent. Each such intent makes onStartCommand rebuild
 * the notification and call startForeground under the same NOTIFICATION_ID, so later calls replace
 * the shown notification rather than adding another. Button taps come back to this service as
 * action intents and are forwarded to LockScreenNative.dispatchAction without a rebuild. The
 * session token and artwork are read from LockScreenNative each time a notification is built.
 */
package uts.sdk.modules.utsLockscreen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.RemoteViews

class LockScreenService : Service() {
  companion object {
    private const val ACTION_START = "start"
    private const val ACTION_NEXT = "next"
    private const val ACTION_PREV = "previous"
    private const val ACTION_PLAY = "play"
    private const val ACTION_PAUSE = "pause"
    private const val ACTION_STOP = "stop"
    private const val CHANNEL_ID = "media_playback"
    private const val CHANNEL_NAME = "Media Playback"
    private const val NOTIFICATION_ID = 1001
    private const val TAG = "LockScreenService"

    /**
     * On Android O and later the intent goes through startForegroundService, which obliges the
     * service to call startForeground soon; onStartCommand's default path does that. Any exception
     * is only logged, so the caller gets no failure signal.
     */
    fun start(context: Context, title: String, artist: String, album: String, lyric: String, lyricNext: String, isPlaying: Boolean) {
      try {
        val intent = Intent(context, LockScreenService::class.java)
        intent.action = ACTION_START
        intent.putExtra("title", title)
        intent.putExtra("artist", artist)
        intent.putExtra("album", album)
        intent.putExtra("lyric", lyric)
        intent.putExtra("lyricNext", lyricNext)
        intent.putExtra("isPlaying", isPlaying)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
      } catch (e: Exception) {
        Log.w(TAG, "启动前台服务失败: ${e.message}")
      }
    }

    /**
     * Failures are logged and swallowed, the same as in start.
     */
    fun stop(context: Context) {
      try {
        val intent = Intent(context, LockScreenService::class.java)
        intent.action = ACTION_STOP
        context.stopService(intent)
      } catch (e: Exception) {
        Log.w(TAG, "停止前台服务失败: ${e.message}")
      }
    }
  }

  /**
   * The checks run in order: stop, then the four button actions, then everything else. An unknown
   * action or a null intent is treated as a start or update with default values.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val action = intent?.action
    if (action == ACTION_STOP) {
      stopForeground(true)
      stopSelf()
      return START_NOT_STICKY
    }
    // The notification is not rebuilt here, so the play or pause button keeps its old state until
    // start is called again with a new isPlaying.
    if (action == ACTION_NEXT || action == ACTION_PREV || action == ACTION_PLAY || action == ACTION_PAUSE) {
      LockScreenNative.dispatchAction(action)
      return START_STICKY
    }
    // A null intent or missing extras give title "正在播放", empty artist, album and lyric lines, and
    // isPlaying true, so a pause button is shown.
    val title = intent?.getStringExtra("title") ?: "正在播放"
    val artist = intent?.getStringExtra("artist") ?: ""
    val album = intent?.getStringExtra("album") ?: ""
    val lyric = intent?.getStringExtra("lyric") ?: ""
    val lyricNext = intent?.getStringExtra("lyricNext") ?: ""
    val isPlaying = intent?.getBooleanExtra("isPlaying", true) ?: true
    val notification = buildNotification(title, artist, album, lyric, lyricNext, isPlaying)
    try {
      // From Android Q the media-playback foreground type is passed explicitly; older versions use
      // the two-argument overload.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
    } catch (e: Exception) {
      // A refused startForeground is logged and the service stops, as it cannot run without it.
      Log.w(TAG, "startForeground 失败: ${e.message}")
      stopSelf()
      return START_NOT_STICKY
    }
    return START_STICKY
  }

  private fun buildNotification(title: String, artist: String, album: String, lyric: String, lyricNext: String, isPlaying: Boolean): Notification {
    ensureChannel()
    val token = LockScreenNative.getSessionToken()
    val artwork = LockScreenNative.getLastArtwork()
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      Notification.Builder(this)
    }
    // A lyric takes the main text line and moves the artist to the subtext. For example, lyric
    // "la", artist "A" and album "B" give content "la" and subtext "A", while an empty lyric gives
    // content "A" and subtext "B".
    val contentText = if (lyric.isNotEmpty()) lyric else artist
    val subText = if (lyric.isNotEmpty()) artist else album
    builder
      .setContentTitle(title)
      .setContentText(contentText)
      .setSubText(subText)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(Notification.CATEGORY_TRANSPORT)
      .setShowWhen(false)
      .setPriority(Notification.PRIORITY_HIGH)
      .setAutoCancel(false)

    // 点击通知打开应用
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    // If the package has no launch activity, no content intent is set and tapping the notification
    // body does nothing.
    if (launch != null) {
      val pi = PendingIntent.getActivity(this, 0, launch, pendingIntentFlags())
      builder.setContentIntent(pi)
    }

    // Each button gets its own request code and action, so the four PendingIntents stay separate.
    // Each one targets this service and arrives back in onStartCommand.
    val prevPi = PendingIntent.getService(this, 1, Intent(this, LockScreenService::class.java).setAction(ACTION_PREV), pendingIntentFlags())
    val playPi = PendingIntent.getService(this, 2, Intent(this, LockScreenService::class.java).setAction(ACTION_PLAY), pendingIntentFlags())
    val pausePi = PendingIntent.getService(this, 3, Intent(this, LockScreenService::class.java).setAction(ACTION_PAUSE), pendingIntentFlags())
    val nextPi = PendingIntent.getService(this, 4, Intent(this, LockScreenService::class.java).setAction(ACTION_NEXT), pendingIntentFlags())
    // Exactly three actions are added, in this order: previous, then play or pause, then next. The
    // compact-view indices below depend on this order.
    builder.addAction(Notification.Action.Builder(android.R.drawable.ic_media_previous, "上一首", prevPi).build())
    if (isPlaying) {
      builder.addAction(Notification.Action.Builder(android.R.drawable.ic_media_pause, "暂停", pausePi).build())
    } else {
      builder.addAction(Notification.Action.Builder(android.R.drawable.ic_media_play, "播放", playPi).build())
    }
    builder.addAction(Notification.Action.Builder(android.R.drawable.ic_media_next, "下一首", nextPi).build())
    if (artwork != null) {
      builder.setLargeIcon(artwork)
    }
    // MediaStyle is applied only when LockScreenNative supplies a session token; without one the
    // notification is a plain one with the buttons attached.
    if (token != null) {
      val style = Notification.MediaStyle().setMediaSession(token)
      // Indices 0, 1 and 2 show all three buttons in the collapsed media view.
      style.setShowActionsInCompactView(0, 1, 2)
      builder.setStyle(style)
    }
    // 设置自定义歌词布局
    try {
      // If building the custom lyric views fails, the error is logged and the notification is
      // still built with the standard title and text set above.
      val collapsed = RemoteViews(packageName, R.layout.lockscreen_media)
      collapsed.setTextViewText(R.id.media_title, title)
      collapsed.setTextViewText(R.id.media_artist, artist)
      collapsed.setTextViewText(R.id.media_lyric, lyric)
      val expanded = RemoteViews(packageName, R.layout.lockscreen_media_big)
      expanded.setTextViewText(R.id.media_title, title)
      expanded.setTextViewText(R.id.media_artist, artist)
      expanded.setTextViewText(R.id.media_lyric, lyric)
      // Only the expanded layout shows the next lyric line.
      expanded.setTextViewText(R.id.media_lyric_next, lyricNext)
      builder.setCustomContentView(collapsed)
      builder.setCustomBigContentView(expanded)
    } catch (e: Exception) {
      Log.w(TAG, "设置歌词布局失败: ${e.message}")
    }
    return builder.build()
  }

  private fun ensureChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = getSystemService(NotificationManager::class.java)
      // The channel is created only when missing. An existing channel keeps its settings, so
      // changing the name or importance here does not affect installs that already have it.
      if (nm.getNotificationChannel(CHANNEL_ID) == null) {
        val ch = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
        ch.setShowBadge(false)
        nm.createNotificationChannel(ch)
      }
    }
  }

  private fun pendingIntentFlags(): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // The intents are fixed, so they are made immutable on M and later. FLAG_UPDATE_CURRENT lets
      // a rebuild refresh an existing PendingIntent with the same request code.
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    } else PendingIntent.FLAG_UPDATE_CURRENT
  }

  /**
   * The service is only started and never bound.
   */
  override fun onBind(intent: Intent?): IBinder? = null
}
