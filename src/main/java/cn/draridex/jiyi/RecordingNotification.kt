/*
 * Builds the ongoing notification for a recording in progress from a RecordingSnapshot. It shows
 * the status, elapsed time and mark count, and offers mark, pause/resume and stop actions. Tapping
 * it brings MainActivity forward. Mark and pause send intent actions to RecordingService, while
 * stop reopens MainActivity with the recording's start time under CONFIRM_NOTIFICATION_STOP.
 */
package cn.draridex.jiyi

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Intent extra key; its value is the snapshot's startedAt.
 */
internal const val CONFIRM_NOTIFICATION_STOP = "confirm_recording_stop_started_at"

/**
 * Each action uses its own request code, 3 or 4 here and 1 or 5 for the activity intents, so the
 * PendingIntents do not replace one another.
 */
private fun recordingNotificationAction(context: Context, flags: Int, requestCode: Int, action: String) =
    PendingIntent.getService(
        context,
        requestCode,
        Intent(context, RecordingService::class.java).setAction(action),
        flags
    )

internal fun recordingNotification(
    context: Context,
    channel: String,
    state: RecordingSnapshot
): Notification {
    // FLAG_UPDATE_CURRENT refreshes extras whenever the notification is rebuilt, so the stop
    // intent carries the current startedAt.
    val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    val open = Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // A copy is used so the stop extra does not reach the plain content intent.
    val notificationStop = Intent(open)
        .putExtra(CONFIRM_NOTIFICATION_STOP, state.startedAt)
    val title = AppRegionConfig.brandName
    val status = context.getString(
        if (state.paused) R.string.recording_paused
        else R.string.status_recording
    )
    // Ongoing with alert-once, so rebuilding the notification each time the elapsed time changes
    // does not alert again; while paused, the mark action has no PendingIntent.
    return NotificationCompat.Builder(context, channel)
        .setSmallIcon(R.drawable.ic_nav_record)
        .setContentTitle(title)
        .setContentText("$status · ${recordingTime(state.elapsedMs)}")
        .setSubText(context.getString(R.string.recording_marks, state.marks.size))
        .setColor(0xFFC7460B.toInt())
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setContentIntent(
            PendingIntent.getActivity(
                context,
                1,
                open,
                flags
            )
        )
        .addAction(
            0,
            context.getString(R.string.recording_mark),
            if (state.paused) null
            else recordingNotificationAction(
                context,
                flags,
                4,
                "cn.draridex.jiyi.MARK_RECORDING"
            )
        )
        .addAction(
            0,
            context.getString(
                if (state.paused) R.string.recording_resume
                else R.string.recording_pause
            ),
            recordingNotificationAction(
                context,
                flags,
                3,
                "cn.draridex.jiyi.PAUSE_RECORDING"
            )
        )
        .addAction(
            0,
            context.getString(R.string.recording_stop),
            PendingIntent.getActivity(
                context,
                5,
                notificationStop,
                PendingIntent.FLAG_IMMUTABLE or
                    PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        .build()
}
