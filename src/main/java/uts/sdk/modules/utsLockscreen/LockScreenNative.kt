package uts.sdk.modules.utsLockscreen

import android.graphics.Bitmap
import android.media.session.MediaSession
import android.util.Log

/**
 * The caller's side of LockScreenService: it hands in the media session token and the artwork
 * for the notification, and registers the listener that gets the notification's button taps.
 */
object LockScreenNative {
  private const val TAG = "LockScreenNative"
  private var listener: ((action: String) -> Unit)? = null
  private var sessionToken: MediaSession.Token? = null
  private var lastArtwork: Bitmap? = null

  fun setActionListener(listener: ((action: String) -> Unit)?) {
    this.listener = listener
  }

  fun setSessionToken(token: MediaSession.Token?) {
    sessionToken = token
  }

  fun setArtwork(artwork: Bitmap?) {
    lastArtwork = artwork
  }

  fun getSessionToken(): MediaSession.Token? = sessionToken

  fun getLastArtwork(): Bitmap? = lastArtwork

  fun dispatchAction(action: String) {
    // The listener is read once, so the null check and the call see the same one even if
    // setActionListener runs in between. With none registered, the tap is only logged and dropped.
    val l = listener
    if (l == null) {
      Log.w(TAG, "没有注册按钮监听, 忽略: $action")
    } else {
      l(action)
    }
  }
}
