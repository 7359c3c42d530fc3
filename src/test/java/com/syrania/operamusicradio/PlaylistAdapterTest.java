/*
 * Puts a PlaylistAdapter over a two-track playlist into a RecyclerView in a bare activity, lays it
 * out, then clicks and long-clicks the second row and checks that each callback got position 1, in
 * that order.
 */
package com.syrania.operamusicradio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist's rows hand their position to the activity on a click and on a context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    @Test
    public void aRowGivesItsPositionToTheClickAndTheContextMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(new String[] {"http://a/1", "http://a/2"},
                new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"STREAM", "STREAM"}).build();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, position -> calls.add("click " + position),
                (ContextMenu menu, int position) -> calls.add("menu " + position), playlist, R.layout.audio_list_row));
        activity.setContentView(list);
        // Measuring and laying out at 480 by 800 is what creates the row views; before it
        // getChildAt has no rows to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        list.getChildAt(1).performClick();
        // The long click goes through the context-menu path, which reaches the second callback
        // with the row's position.
        list.getChildAt(1).performLongClick();
        assertEquals(List.of("click 1", "menu 1"), calls);
    }
}
