package com.altatro.dict.ui.widget;

/**
 * One row of a word list.
 */
public interface ListViewItem {
    boolean isSection();

    String getOrgWord();

    String getTitle();

    String getDictName();

    int getRecordType();

    int getType();

    int getHistorySearchCount();

    String getExp();
}
