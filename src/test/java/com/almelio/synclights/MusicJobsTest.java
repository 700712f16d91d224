/*
 * Drives MainActivity's song channel through DartSide with a one-second MediaPlayer for each
 * track. The tests check the listed songs, play, pause, resume and stop on the shadow player, the
 * play modes as tracks end, the visualizer level push, and what still works after disposeAll.
 * Tracks end only when DartSide.idle moves the clock, so each idle of 1000 ms finishes one track.
 */
package com.almelio.synclights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {
    private DartSide dart;

    /** The phone's MediaStore with two music tracks, of 9999 ms and 10000 ms. */
    public static class MusicStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The query ignores the selection and the order and always returns the same two rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION});
            // The two durations differ by one millisecond across ten seconds, and only the 10000
            // ms row is expected back from getSongs.
            cursor.addRow(new Object[] {7, "Short", 9999});
            cursor.addRow(new Object[] {8, "Long", 10000});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        // Every test creates dart, so the activity is always destroyed here.
        dart.controller.pause().stop().destroy();
    }

    /**
     * Loads the song list before any other call, as each playing test here does.
     */
    private void start() {
        DartSide.setUpPhone();
        dart = new DartSide();
        dart.send(DartSide.SONGS, "getSongs");
    }

    @Test
    public void getSongsListsMediaStoreMusicLongerThanNineSeconds() {
        DartSide.setUpPhone();
        // Registered under MediaStore's authority so that the app's music query reaches
        // MusicStore.
        Robolectric.setupContentProvider(MusicStore.class, MediaStore.AUTHORITY);
        dart = new DartSide();
        Map<String, Object> song = new HashMap<>();
        song.put("id", "8");
        song.put("title", "Long");
        // Only the 10000 ms track is listed, with its duration as 10 seconds in a long, its id as
        // a string and a uri path built from that id.
        song.put("duration", 10L);
        song.put("uri", "/external/audio/media/8");
        song.put("type", 0);
        assertEquals(List.of(song), dart.send(DartSide.SONGS, "getSongs"));
    }

    @Test
    public void getSongsWithNoMusicGivesTheBundledTracks() {
        start();
        List<Map<String, Object>> songs = (List<Map<String, Object>>) dart.send(DartSide.SONGS, "getSongs");
        // With no music provider registered, the list falls back to three bundled tracks, whose
        // type is the raw resource id.
        assertEquals(3, songs.size());
        assertEquals("music3.mp3", songs.get(2).get("title"));
        assertEquals(R.raw.music3, songs.get(2).get("type"));
    }

    @Test
    public void playStartsTheTrack() {
        start();
        assertEquals(1, dart.send(DartSide.SONGS, "play", "index", 0));
        assertEquals(ShadowMediaPlayer.State.STARTED, DartSide.player.getState());
        // Index 3 is past the three tracks, and a play call without an index also gets 0.
        assertEquals(0, dart.send(DartSide.SONGS, "play", "index", 3));
        assertEquals(0, dart.send(DartSide.SONGS, "play", "playmode", 1));
    }

    @Test
    public void playWithoutAudioPermissionReplies405() {
        DartSide.setUpPhone();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        dart = new DartSide();
        dart.send(DartSide.SONGS, "getSongs");
        // Without RECORD_AUDIO granted, play replies 405 instead of starting.
        assertEquals(405, dart.send(DartSide.SONGS, "play", "index", 0));
    }

    @Test
    public void modeOneGoesToTheNextTrackAndWraps() {
        start();
        dart.send(DartSide.SONGS, "play", "playmode", 1, "index", 1);
        // Each idle of 1000 ms ends the current one-second track: mode 1 moves from track 1 to 2,
        // then wraps from 2 to 0 of the three tracks.
        DartSide.idle(1000);
        DartSide.idle(1000);
        assertEquals(List.of("newsong 2", "newsong 0"), dart.pushed);
    }

    @Test
    public void modeZeroRepeatsTheTrackAndAnUnknownModeIsIgnored() {
        start();
        // playmode 5 gets the reply 1 but leaves the mode that repeats the track.
        assertEquals(1, dart.send(DartSide.SONGS, "playmode", "playmode", 5));
        dart.send(DartSide.SONGS, "play", "index", 1);
        DataSource track = DartSide.player.getDataSource();
        DartSide.idle(1500);
        assertTrue(dart.pushed.isEmpty());
        assertEquals(track, DartSide.player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, DartSide.player.getState());
        // 1500 ms on a 1000 ms track means one full play and 500 ms into the repeat, with the same
        // data source and no newsong push.
        assertEquals(500, DartSide.player.getCurrentPositionRaw());
    }

    @Test
    public void pauseThenResumeContinuesTheTrack() {
        start();
        dart.send(DartSide.SONGS, "play", "index", 0);
        DartSide.idle(400);
        assertEquals(1, dart.send(DartSide.SONGS, "pause"));
        // The 300 ms idled while paused do not advance the position, so resume continues at 400.
        DartSide.idle(300);
        assertEquals(ShadowMediaPlayer.State.PAUSED, DartSide.player.getState());
        assertEquals(1, dart.send(DartSide.SONGS, "resume"));
        assertEquals(ShadowMediaPlayer.State.STARTED, DartSide.player.getState());
        assertEquals(400, DartSide.player.getCurrentPositionRaw());
        assertEquals(1, dart.send(DartSide.SONGS, "stop"));
        assertEquals(ShadowMediaPlayer.State.STOPPED, DartSide.player.getState());
        // After a stop, pause leaves the player alone and resume plays the track from its start.
        assertEquals(1, dart.send(DartSide.SONGS, "pause"));
        assertEquals(ShadowMediaPlayer.State.STOPPED, DartSide.player.getState());
        assertEquals(1, dart.send(DartSide.SONGS, "resume"));
        assertEquals(ShadowMediaPlayer.State.STARTED, DartSide.player.getState());
        assertEquals(0, DartSide.player.getCurrentPositionRaw());
    }

    @Test
    public void visualizerLevelsArePushedAsDbpower() {
        start();
        assertEquals(1, dart.send(DartSide.SONGS, "initvisualizer"));
        dart.send(DartSide.SONGS, "play", "index", 0);
        // The fixed FFT bytes go to the listener the app set on the Visualizer it configured last,
        // and the level pushed from them is 15.
        DartSide.VisualizerRange.last.setSource(new DartSide.VisualizerRange.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                fft[0] = 3;
                fft[1] = 4;
                fft[2] = 6;
                fft[3] = -8;
                return 0;
            }
        });
        DartSide.VisualizerRange.last.triggerDataCapture();
        assertEquals(List.of("dbpower 15"), dart.pushed);
    }

    @Test
    public void afterDisposeAllTheNextSongIsStillReported() {
        start();
        // disposeAll replies 1, and after it, reloading the songs and playing in mode 1 still
        // reports the next track when the first ends.
        assertEquals(1, dart.send(DartSide.SONGS, "disposeAll"));
        dart.send(DartSide.SONGS, "getSongs");
        dart.send(DartSide.SONGS, "play", "playmode", 1, "index", 0);
        DartSide.idle(1000);
        assertEquals(List.of("newsong 1"), dart.pushed);
    }
}
