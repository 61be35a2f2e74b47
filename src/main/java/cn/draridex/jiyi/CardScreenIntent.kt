/*
 * Builds and reads the intent that opens the recording card screen, for example from the OTA
 * notification. MainActivity reads the extra once and then removes it.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent

private const val OPEN_RECORDING_CARD = "cn.draridex.jiyi.OPEN_RECORDING_CARD"

// Brings the running MainActivity forward, as the recording notification does, and asks it to
// show the card screen.
fun cardScreenIntent(context: Context): Intent = Intent(context, MainActivity::class.java)
    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    .putExtra(OPEN_RECORDING_CARD, true)

fun intentOpensRecordingCard(intent: Intent): Boolean = intent.getBooleanExtra(OPEN_RECORDING_CARD, false)
