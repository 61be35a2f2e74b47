package cn.draridex.jiyi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one citation as a bordered surface with its id and title and, when present, its excerpt.
@Composable
private fun CitationCard(citation: ChatCitation) {
    // The border reuses the text ink at 12% alpha, so it stays a faint outline that follows any
    // change to recorderInk.
    val strokeColor = recorderInk.copy(alpha = 0.12f)
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = recorderSurface,
        border = BorderStroke(1.dp, strokeColor)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // The header is held to one line with an ellipsis, so a long title is cut rather than
            // making the card taller; id 2 with title "Notes" shows as "[2] Notes".
            Text(
                text = "[${citation.id}] ${citation.title}",
                color = recorderInk,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // isNotBlank also skips whitespace-only excerpts, and the spacer sits inside this
            // check, so a title-only card has no trailing gap.
            if (citation.excerpt.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                // At most three lines at a 17 sp line height cap the excerpt at about 51 sp of
                // text before the ellipsis.
                Text(
                    text = citation.excerpt,
                    color = recorderInk,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3
                )
            }
        }
    }
}
