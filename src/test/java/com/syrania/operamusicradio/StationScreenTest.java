/*
 * Runs every test once for each station screen name, driving it through a Robolectric phone
 * against a local stream server. The constructor resolves each name to an Activity class by
 * reflection. Before each test, open starts the server on port 8000, creates a Phone and opens the
 * station; after it, close shuts both down. The small helpers find the screen's views and advance
 * the phone's clock with run or runUntil, so asserts see the work the UI queued.
 */
package com.syrania.operamusicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import stubs.StreamServer;

/**
 * Each station screen, opened from Dashboard_000 with the stand-in stream server running, used as a
 * user uses it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {
    /**
     * Each name must be a class in com.syrania.operamusicradio that extends Activity. The name
     * also builds the playlist file name, the expected row title and the stream path.
     */
    private static final String[] STATIONS = {
        "Radio249824", "Radio249825", "Radio249829", "Radio249830", "Radio249834", "Radio249835", "Radio249836", "Radio249837",
        "Radio249838", "Radio249839", "Radio249840", "Radio249841", "Radio249842", "Radio249843", "Radio249844", "Radio249845",
        "Radio249846", "Radio249847", "Radio249848", "Radio249849", "Radio249850", "Radio249851", "Radio249852", "Radio249853",
        "Radio249854", "Radio249855", "Radio249856", "Radio249857", "Radio249858", "Radio249859", "Radio249860", "Radio249861",
        "Radio249862", "Radio249863", "Radio249864", "Radio249865", "Radio250265", "Radio250266", "Radio250267", "Radio250268",
        "Radio250269", "Radio250270", "Radio250271"
    };

    /**
     * The "{0}" pattern labels each run with its station name, so a failure names the station that
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        // Each name goes into a one-element array, because the runner passes an array's elements
        // as the constructor's arguments.
        List<Object[]> stations = new ArrayList<>();
        for (String station : STATIONS) {
            stations.add(new Object[] {station});
        }
        return stations;
    }

    private final String station;
    private final Class<? extends Activity> stationClass;
    private StreamServer server;
    private Phone phone;
    private Activity screen;

    public StationScreenTest(String station) throws ClassNotFoundException {
        this.station = station;
        // asSubclass throws ClassCastException when the named class is not an Activity, so a bad
        // entry fails before any test runs.
        stationClass = Class.forName("com.syrania.operamusicradio." + station).asSubclass(Activity.class);
    }

    @Before
    public void open() throws Exception {
        // Port 8000 must match the stream URI asserted in
        // tappingARowPlaysItWithItsTitleAndAdvancingTime.
        server = new StreamServer(8000).start();
        phone = new Phone();
        screen = phone.openStation(stationClass);
    }

    @After
    public void close() {
        phone.turnOff();
        server.stop();
    }

    private String stationTitle() {
        // Inserts a space after the prefix, for example "Radio249824" becomes "Radio 249824".
        return "Radio " + station.substring("Radio".length());
    }

    private View row() {
        // Child 0 is the first row on screen, which the tests expect to hold the station's single
        // expanded entry.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private TextView text(int id) {
        return (TextView) screen.findViewById(id);
    }

    private Toolbar toolbar() {
        return (Toolbar) screen.findViewById(R.id.toolbar);
    }

    private void menu(int id) {
        toolbar().getMenu().performIdentifierAction(id, 0);
        // Running for zero time flushes queued work without moving the clock, so toasts and
        // service changes are in place before the caller asserts.
        phone.run(Duration.ZERO);
    }

    private void play() {
        row().performClick();
        phone.runUntil(() -> phone.audioService.isPlaying());
    }

    /**
     * Chooses Track info in the row's context menu and returns the dialog it shows.
     */
    private Dialog trackInfo() {
        // The long click must be handled, which means a context menu is registered for the row.
        // Item 0 of that framework AlertDialog is taken to be Track info.
        assertTrue(row().performLongClick());
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(contextMenu.getListView()).performItemClick(0);
        // The wait is for a support-library AlertDialog. Right after the click, the framework
        // context menu is still the latest dialog.
        phone.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsThePlaylistExpandedFromThePlsAndLoadsItSavedWhenOpenedAgain() {
        assertEquals(stationTitle(), ((TextView) row().findViewById(R.id.audio_row_title)).getText().toString());
        // The expanded playlist is cached in the app's files directory as <station>_playlist.json.
        assertTrue(phone.app.getFileStreamPath(station + "_playlist.json").exists());

        phone.closeScreens();
        // The server is stopped before reopening, so the row can only come from the saved file.
        server.stop();
        screen = phone.openStation(stationClass);
        assertEquals(stationTitle(), ((TextView) row().findViewById(R.id.audio_row_title)).getText().toString());
    }

    @Test
    public void tappingARowPlaysItWithItsTitleAndAdvancingTime() {
        play();
        assertEquals("http://localhost:8000/" + station.toLowerCase(), phone.audioService.getCurrentItem().uri);
        phone.run(Duration.ofMillis(500));
        assertEquals(stationTitle(), text(R.id.track_title).getText().toString());
        // Two readings of the time label taken 500 ms of phone time apart must differ, which shows
        // the position advances.
        String time = text(R.id.time_current).getText().toString();
        phone.run(Duration.ofMillis(500));
        assertNotEquals(time, text(R.id.time_current).getText().toString());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        play();
        screen.findViewById(R.id.pause).performClick();
        // While paused the time label blinks. The wait ends at its first invisible phase.
        phone.runUntil(() -> text(R.id.time_current).getVisibility() == View.INVISIBLE);
        assertTrue(phone.audioService.isPaused());

        screen.findViewById(R.id.play).performClick();
        phone.runUntil(() -> phone.audioService.isPlaying());
        // After 300 ms of resumed playback, the label must be steadily visible again.
        phone.run(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, text(R.id.time_current).getVisibility());
    }

    @Test
    public void theStopButtonAndTheMenuStopEndPlayback() {
        play();
        screen.findViewById(R.id.stop).performClick();
        phone.runUntil(() -> phone.audioService.isStopped());
        // Once playback stops, the play button is shown again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        play();
        menu(R.id.stop);
        phone.runUntil(() -> phone.audioService.isStopped());
    }

    @Test
    public void refreshExpandsAgainShowingProgressUntilItEnds() {
        // Deleting the cache first proves that the refresh writes the file itself.
        new java.io.File(phone.app.getFilesDir(), station + "_playlist.json").delete();
        // This bypasses menu() so the clock has not run yet. That way the progress action view can
        // be seen while the refresh is still in flight.
        toolbar().getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(toolbar().getMenu().findItem(R.id.refresh).getActionView());
        phone.runUntil(() -> toolbar().getMenu().findItem(R.id.refresh).getActionView() == null);
        assertTrue(phone.app.getFileStreamPath(station + "_playlist.json").exists());
        assertEquals(stationTitle(), ((TextView) row().findViewById(R.id.audio_row_title)).getText().toString());
    }

    @Test
    public void goToCurrentTrackAnswersWithItsToast() {
        // Nothing has been played, so the answer is the no_current_track toast.
        menu(R.id.goto_current_track);
        assertEquals(phone.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatItemsSetTheirModes() {
        play();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, phone.audioService.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, phone.audioService.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, phone.audioService.getPlaylist().repeatMode);
    }

    /**
     * The screen's click handler, given the indicator ids it answers to, toggles shuffle and
     * cycles repeat from the playlist's current modes.
     */
    @Test
    public void theShuffleAndRepeatIndicatorsStepFromTheCurrentModes() {
        play();
        // The play button's listener is reused as the screen's shared click handler. It acts on
        // the view's id, so a bare View carrying an indicator id is enough.
        View.OnClickListener onClick = shadowOf((View) screen.findViewById(R.id.play)).getOnClickListener();
        View indicator = new View(screen);
        indicator.setId(R.id.indicator_shuffle);
        onClick.onClick(indicator);
        // Two toggles bring shuffle back to its starting mode, expected to be SEQUENTIAL, and the
        // last toast reports shuffle off.
        onClick.onClick(indicator);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, phone.audioService.getShuffleMode());
        assertEquals(phone.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        indicator.setId(R.id.indicator_repeat);
        onClick.onClick(indicator);
        // Repeat steps through three modes. Two clicks reach ALL_TRACKS, and a third brings it to
        // OFF along with the repeat_is_off toast.
        onClick.onClick(indicator);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, phone.audioService.getPlaylist().repeatMode);
        onClick.onClick(indicator);
        assertEquals(Playlist.RepeatMode.OFF, phone.audioService.getPlaylist().repeatMode);
        assertEquals(phone.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStreamStatisticsUnderTheSongTitle() throws Exception {
        play();
        // A second connection, with one byte read, makes the server count a listener. It stays
        // open while the dialog loads, so the statistics show "1 of 1", and it is closed
        // afterwards.
        InputStream listener = new URL(phone.audioService.getCurrentItem().uri).openStream();
        listener.read();
        Dialog dialog = trackInfo();
        listener.close();
        // The song title is followed by a blank line and then the stream title the server reports.
        assertEquals(stationTitle() + System.lineSeparator() + System.lineSeparator() + "Stand-in stream",
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        String statistics = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(statistics, statistics.contains("Stream is up"));
        assertTrue(statistics, statistics.contains("Current listeners: 1 of 1"));
        assertTrue(statistics, statistics.contains("Peak listeners: 1"));
        assertTrue(statistics, statistics.contains("Max listeners: 32"));
        assertTrue(statistics, statistics.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoWithoutStatisticsShowsTheTitleAloneAndRemembersTheStation() {
        // With the statistics page off, the dialog shows only the title and hides shoutcast_text.
        server.statisticsPage = false;
        Dialog dialog = trackInfo();
        assertEquals(stationTitle(), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        server.statisticsPage = true;
        // The page is back on, but the second dialog still shows the title alone. The station's
        // lack of statistics is remembered across dialogs.
        assertEquals(stationTitle(), ((TextView) trackInfo().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void upReturnsToTheDashboard() {
        Toolbar toolbar = toolbar();
        // Every ImageButton in the toolbar is clicked, which includes the navigation (up) button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Up must start Dashboard_000 and finish this station screen.
        assertEquals(Dashboard_000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
