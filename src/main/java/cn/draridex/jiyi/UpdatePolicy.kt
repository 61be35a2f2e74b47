/*
 * Decides whether to show an update prompt for an available release.
 */
package cn.draridex.jiyi

/**
 * Busy always blocks; otherwise mandatory, manual, or a day differing from lastShownDay prompts.
 */
fun shouldPromptUpdate(
    release: AppRelease,
    current: Int,
    manual: Boolean,
    today: String,
    lastShownDay: String,
    busy: Boolean,
): Boolean = !busy && release.available(current) &&
    (release.mandatory(current) || manual || today != lastShownDay)
