/*
 * Intercepts push messages and, when the payload holds a ring object with a positive search id and
 * the app is not already in plain view, posts an insistent notification with an alarm sound that
 * opens OfferRingActivity, then reports the ring receipt to the server. onMessageReceived tries
 * ringForOffer first and passes the message to the inherited handler only when that returns false
 * or throws. The tag "offer-ring" paired with the search id as the notification number is shared
 * with OfferRingActivity, which cancels the same pair. A server reply saying the offer is no
 * longer live cancels a ring that was posted.
 */
package expo.modules.offerring

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.almo.rider.R

import com.google.firebase.messaging.RemoteMessage

import expo.modules.notifications.service.ExpoFirebaseMessagingService

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

import unnamed.ChannelExtensions
import unnamed.ChannelFactory
import unnamed.ChannelHelper
import unnamed.NotificationManagers

/**
 * Handles offer pushes before the Expo notification handling: an offer rings with its own
 * sound and a full-screen activity, anything else goes on to the normal handling.
 */
class OfferMessagingService : ExpoFirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // A malformed JSON body or any other exception counts as not handled, so the message goes
        // to the inherited handler rather than being dropped.
        val handled = try {
            ringForOffer(message)
        } catch (err: Exception) {
            Log.w("OfferRing", "Could not ring for an offer", err)
            false
        }
        if (!handled) {
            super.onMessageReceived(message)
        }
    }

    /**
     * Returns true only when the offer notification was actually posted. It returns false early
     * when there is no "body" entry, no "ring" object, or a search id of zero or less, and optLong
     * yields 0 for a missing key.
     */
    fun ringForOffer(message: RemoteMessage): Boolean {
        val body = message.data["body"] ?: return false
        val ring = JSONObject(body).optJSONObject("ring") ?: return false
        val search = ring.optLong("search")
        val ringToken = ring.optString("receipt")
        if (search <= 0) {
            return false
        }

        val appState = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(appState)
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val foreground =
            appState.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        // If the app is in the foreground with the screen on and unlocked, the user can already
        // see the app, so normal handling takes over and nothing rings.
        if (foreground && power.isInteractive && !keyguard.isKeyguardLocked) {
            return false
        }

        // A missing value gives 30 seconds, and out-of-range values are clamped, so 2 becomes 5
        // and 120 becomes 60. The same number sets the notification timeout and the activity's
        // auto-close.
        val timeoutSeconds = ring.optInt("seconds", 30).coerceIn(5, 60)
        val title = message.data["title"] ?: ""
        val text = message.data["message"] ?: ""

        var rang = false
        val preferences = getSharedPreferences("offer_ring", MODE_PRIVATE)
        val muted = preferences.getBoolean("muted", false)
        if (!muted && NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            // From API 26 a channel's sound and vibration override the ones set on individual
            // notifications, so the alarm sound has to be set here too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelHelper.ensure()
                val channel =
                    ChannelFactory.create(getString(R.string.offer_ring_channel)).apply {
                        val sound = Uri.parse("android.resource://$packageName/${R.raw.orderringtone}")
                        setSound(
                            sound,
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        )
                        ChannelExtensions.setUp(this)
                        // The pattern alternates off and on times in milliseconds: it starts at
                        // once, then buzzes 800, pauses 400, buzzes 800 and pauses 400.
                        vibrationPattern = longArrayOf(0, 800, 400, 800, 400)
                        ChannelFactory.configure(this)
                    }
                NotificationManagers.of(this).createNotificationChannel(channel)
            }

            // If the user has turned the channel off in system settings, nothing is posted and
            // rang stays false.
            val blocked =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    ChannelFactory.find(NotificationManagers.of(this))?.importance ==
                    NotificationManager.IMPORTANCE_NONE

            if (!blocked) {
                val ringIntent =
                    Intent(this, OfferRingActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("search", search)
                        .putExtra("title", title)
                        .putExtra("body", text)
                        .putExtra("seconds", timeoutSeconds)
                // The search id doubles as the request code, so different offers get separate
                // pending intents. A repeat of the same offer replaces the extras through
                // FLAG_UPDATE_CURRENT.
                val pending =
                    PendingIntent.getActivity(
                        this,
                        search.toInt(),
                        ringIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                val builder =
                    NotificationCompat.Builder(this, "offer_ring_v1").apply {
                        setSmallIcon(applicationInfo.icon)
                        setContentTitle(title)
                        setContentText(text)
                        setCategory(Notification.CATEGORY_CALL)
                        setPriority(Notification.PRIORITY_MAX)
                        setVisibility(Notification.VISIBILITY_PUBLIC)
                        // The sound, stream and vibration are repeated on the notification itself
                        // for releases below API 26, which have no channels.
                        setSound(
                            Uri.parse("android.resource://$packageName/${R.raw.orderringtone}"),
                            AudioManager.STREAM_ALARM
                        )
                        setVibrate(longArrayOf(0, 800, 400, 800, 400))
                        setContentIntent(pending)
                        setAutoCancel(true)
                        setTimeoutAfter(timeoutSeconds * 1000L)
                        // From API 34 full-screen intents depend on a permission the user can
                        // revoke, so pending is used this second time only on older releases or
                        // when canUseFullScreenIntent allows it.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                            NotificationManagers.of(this@OfferMessagingService).canUseFullScreenIntent()
                        ) {
                            setFullScreenIntent(pending, true)
                        }
                    }
                val note = builder.build()
                // FLAG_INSISTENT keeps the sound repeating until the notification is opened,
                // cancelled or timed out.
                note.flags = note.flags or Notification.FLAG_INSISTENT

                try {
                    NotificationManagers.of(this)
                        .notify("offer-ring", search.toInt(), note)
                    rang = true
                } catch (err: SecurityException) {
                    rang = false
                }
            }
        }

        // The receipt is reported whether or not the ring was posted. The report is skipped only
        // when there is no receipt or no saved apiUrl.
        if (ringToken.isNotEmpty()) {
            // live stays true unless the server answers 200 with live set to false, so network
            // errors, timeouts and other status codes never cancel a ring.
            var live = true
            val apiUrl = preferences.getString("apiUrl", null)
            if (apiUrl != null) {
                var connection: HttpURLConnection? = null
                try {
                    // trimEnd makes a saved base that ends in a slash give the same endpoint as
                    // one that does not.
                    connection = URL("${apiUrl.trimEnd('/')}/dispatch/offers/ring-received/")
                        .openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.connectTimeout = 4000
                    connection.readTimeout = 4000
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    val body = JSONObject().put("receipt", ringToken).toString().toByteArray(Charsets.UTF_8)
                    connection.outputStream.use { it.write(body) }
                    if (connection.responseCode == 200) {
                        val reader = BufferedReader(
                            InputStreamReader(connection.inputStream, Charsets.UTF_8),
                            DEFAULT_BUFFER_SIZE
                        )
                        val response = reader.use { it.readText() }
                        live = JSONObject(response).optBoolean("live", true)
                    }
                } catch (err: Exception) {
                    Log.w("OfferRing", "Could not report the offer received", err)
                } finally {
                    connection?.disconnect()
                }
                // A ring that was never posted needs no cancel.
                if (!live && rang) {
                    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                        .cancel("offer-ring", search.toInt())
                }
            }
        }
        return rang
    }
}
