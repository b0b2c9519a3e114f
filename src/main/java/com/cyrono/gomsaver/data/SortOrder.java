/*
 * Maps each list ordering to the ORDER BY text used for a media query, and maps stored text back
 * to its constant.
 */
package com.cyrono.gomsaver.data;

import android.text.TextUtils;

public enum SortOrder {
    DATE_ADDED_ASC("date_added COLLATE UNICODE ASC"),
    DATE_ADDED_DESC("date_added COLLATE UNICODE DESC"),
    TITLE_ASC("title COLLATE UNICODE ASC"),
    TITLE_DESC("title COLLATE UNICODE DESC"),
    SIZE_ASC("_size COLLATE UNICODE ASC"),
    SIZE_DESC("_size COLLATE UNICODE DESC");

    String expression;
    SortOrder(String expression) {
        this.expression = expression;
    }

    // Falls back to DATE_ADDED_ASC when no entry matches
    public static SortOrder fromExpression(String expression) {
        // A null or unknown string matches nothing and keeps the default. The comparison is exact,
        // so a difference in case or spacing also falls back.
        SortOrder ret = SortOrder.DATE_ADDED_ASC;
        for (SortOrder value : values()) {
            if (TextUtils.equals(value.getExpression(), expression)) {
                ret = value;
            }
        }

        return ret;
    }

    public String getExpression() {
        return this.expression;
    }
}
