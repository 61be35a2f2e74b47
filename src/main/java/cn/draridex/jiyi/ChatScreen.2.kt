/*
 * Builds the chat screen's header and empty-state views as Compose UI, each showing a title or
 * hint over a muted line with the number of searchable notes. Both read text from string resources
 * and use the shared recorder colours, so the two places show the count in the same format.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lays out a pale full-width bar with a bold title stacked above the count line, aligned left and
 * vertically centred within the padded row.
 */
@Composable
private fun ChatHeader(noteCount: Int) {
    Surface(color = recorderPale) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 17.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(stringResource(R.string.nav_chat), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = recorderInk)
                // noteCount is passed as the format argument of the searchable_notes_count
                // resource, so the shown number follows the caller's value.
                Text("${stringResource(R.string.searchable_notes_count, noteCount)}", fontSize = 13.sp, color = recorderMuted)
            }
        }
    }
}

/**
 * Centres its hint and count in a fixed 310dp-tall full-width column, so the block keeps that
 * height whatever space the parent offers.
 */
@Composable
fun EmptyChat(noteCount: Int) {
    Column(
        modifier = Modifier.fillMaxWidth().height(310.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.chat_files_hint), color = recorderInk, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // Uses the same resource and styling as the header's count line, so both read alike for a
        // given noteCount.
        Text("${stringResource(R.string.searchable_notes_count, noteCount)}", fontSize = 13.sp, color = recorderMuted)
    }
}
