/*
 * Checks two rules behind search. RecordsDao keeps keywords per type and moves a re-added keyword
 * to the newest place. SpanTextView.setSpecifiedTextsColor colours each non-overlapping match of
 * the keyword and leaves the text itself unchanged.
 */
package com.jaltelio.site_client.rule

import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.model.RecordsDao
import com.jaltelio.site_client.view.SpanTextView
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchRulesTest : AppTest() {

    @Test
    fun historyMovesAReAddedKeywordToNewestAndClears() {
        val history = RecordsDao(app)
        // A5 is added twice but listed once, last, so getRecordsListByType returns the oldest
        // first; the type-6 entry stays out of the type-5 list.
        listOf("A5", "A3", "A7", "A5").forEach { history.addRecords(5, it) }
        history.addRecords(6, "RW200002")
        assertEquals(listOf("A3", "A7", "A5"), history.getRecordsListByType(5))
        history.deleteAllRecords()
        assertEquals(emptyList<String>(), history.getRecordsListByType(5))
    }

    @Test
    fun everyOccurrenceOfTheKeywordIsColouredWithoutOverlap() {
        val view = SpanTextView(app)
        fun coloured(text: String, keyword: String): List<Pair<Int, Int>> {
            view.setSpecifiedTextsColor(text, keyword, Color.RED)
            val shown = view.text as Spanned
            assertEquals(text, shown.toString())
            return shown.getSpans(0, shown.length, ForegroundColorSpan::class.java)
                .filter { it.foregroundColor == Color.RED }.map { shown.getSpanStart(it) to shown.getSpanEnd(it) }.sortedBy { it.first }
        }
        assertEquals(listOf(0 to 2, 3 to 5), coloured("abcab", "ab"))
        // Matching resumes after each match, so in "aaaaa" the keyword "aa" is found at 0 and 2
        // but not at 1 or 3, and the last "a" stays plain.
        assertEquals(listOf(0 to 2, 2 to 4), coloured("aaaaa", "aa"))
        // Offsets count UTF-16 chars: 豫 is one char, so the two A5 matches span 1 to 3 and 10 to
        // 12.
        assertEquals(listOf(1 to 3, 10 to 12), coloured("豫A5K227 | A5", "A5"))
        assertEquals(emptyList<Pair<Int, Int>>(), coloured("豫A5K227", "B"))
    }
}
