/*
 * Lists the bottom navigation destinations, each holding resource IDs for its normal icon, its
 * active icon and its title string.
 */
package cn.draridex.jiyi

enum class Screen(val icon: Int, val selectedIcon: Int, val title: Int) {
    RECORD(R.drawable.ic_nav_record, R.drawable.ic_nav_record_active, R.string.nav_record),
    HISTORY(R.drawable.ic_nav_records, R.drawable.ic_nav_records_active, R.string.nav_history),
    CHAT(R.drawable.ic_nav_notes, R.drawable.ic_nav_notes_active, R.string.nav_chat),
    SETTINGS(R.drawable.ic_nav_settings, R.drawable.ic_nav_settings_active, R.string.nav_settings),
}
