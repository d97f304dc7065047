/*
 * Shows text with every non-overlapping occurrence of a given substring drawn in one color.
 */
package com.jaltelio.site_client.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

public class SpanTextView extends AppCompatTextView {
    public SpanTextView(Context context) {
        super(context);
    }

    public SpanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpanTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpecifiedTextsColor(String text, String specifiedText, int color) {
        int start = 0, end;
        // With an empty specifiedText, len is 0, so the loop records index 0 once and exits.
        int len = specifiedText.length();
        String filtrate = text;
        List<Integer> indexes = new ArrayList<>();
        // Each pass searches only the text after the last match and adds start back to get the
        // absolute index. For "abcab" and "ab" it finds 0, then 3 via "cab", then nothing in "".
        do {
            end = filtrate.indexOf(specifiedText);
            if (end != -1) {
                end = end + start;//实际位置
                indexes.add(end);
                start = end + len;
                filtrate = text.substring(start);//循环截取过滤部分字符串
            }
        } while (end != -1 && len > 0);

        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(text);
        for (Integer index : indexes) {
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
            // EXCLUSIVE_INCLUSIVE means text later inserted right after a match takes its color,
            // while text inserted before the match does not.
            spanBuilder.setSpan(colorSpan, index, index + len, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        setText(spanBuilder);
    }
}
