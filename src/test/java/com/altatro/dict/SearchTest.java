/*
 * Robolectric test of the main screen's word list, with two words in the history and privacy
 * agreed. The list first shows the history, newest first. It then shows the words that match the
 * typed text, and the history again once the box is emptied. titles reads the adapter's data
 * rather than laid-out rows, so those checks need no wait.
 */
package com.altatro.dict;

import static org.junit.Assert.*;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.dict.download.DictLookup;
import app.dict.download.StudyListHelper;

import com.altatro.dict.activity.ExplainActivity;
import com.altatro.dict.activity.MainActivity;
import com.altatro.dict.ui.widget.DicListAdapter;
import com.altatro.dict.ui.widget.ListViewItem;
import com.altatro.eudic.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class SearchTest extends AppTestBase {
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (ListViewItem item : ((DicListAdapter) list.getAdapter()).getData()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void typingListsMatchingWordsAndAnEmptyBoxShowsHistory() {
        StudyListHelper.addToHistory(DictLookup.lookupIndex("hello"));
        StudyListHelper.addToHistory(DictLookup.lookupIndex("water"));
        agreePrivacy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.dicList);
        // water was added after hello, so it leads the history.
        assertEquals(List.of("water", "hello"), titles(list));

        EditText box = main.findViewById(R.id.tbSearch);
        box.setText("wa");
        assertEquals(List.of("walk", "watch", "water"), titles(list));
        box.setText("went");
        // No word starts with went, so the list is expected to offer its base word, go.
        assertEquals(List.of("go"), titles(list));
        box.setText("");
        assertEquals(List.of("water", "hello"), titles(list));

        box.setText("boo");
        // Clicking needs a laid-out row, unlike the adapter checks above, hence the wait for a
        // child view.
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        DBIndex idx = next(ExplainActivity.class).getIntent().getParcelableExtra("idx");
        assertEquals("book", idx.word);
    }
}
