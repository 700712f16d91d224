/*
 * Plays songs from the device's music library through one shared MediaPlayer, or three bundled raw
 * files when none qualify, and streams audio levels to Dart. Callers get the singleton through
 * getInstance, fill the list with loadSongs, then drive it with playIndex, pause, resume, stop and
 * setPlayMode. Playback starts asynchronously in onPrepared, and onCompletion picks the next song
 * by play mode and reports it as newsong. startVisualizer attaches a Visualizer to the player's
 * audio session, and a Handler checks 200 ms after each enable that it took effect, restarting it
 * up to five times. Levels go out as dbpower over the channel from setChannel, and release tears
 * everything down and clears the singleton.
 */
package com.almelio.synclights;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import io.flutter.Log;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class SongPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static private SongPlayer instance;
    Context context;
    /**
     * Refilled by loadSongs and returned directly by getSongs, so callers see later reloads.
     */
    private List<Song> songs=new ArrayList<>();
    private MediaPlayer player;
    static private MethodChannel listener;
    /**
     * True only from onPrepared until the next stop, reset or release; resume uses it to choose
     * between start and a full playIndex.
     */
    private boolean prepared=false;
    private boolean playing=false;
    /**
     * 0 repeats the current song, 1 moves on in order with wrap-around, and 2 picks at random;
     * setPlayMode accepts only these.
     */
    private int playMode=0;
    private int currentIndex=0;
    private Random random=new Random();
    /**
     * While true, waveform levels are held back until one exceeds 5; onPrepared sets it again for
     * each new song.
     */
    private boolean awaitingSignal = true;

    /**
     * uri is set for MediaStore songs and rawResId for bundled ones; playIndex uses uri when
     * present.
     */
    public class Song{
        String songId;
        String title;
        long duration;
        Uri uri;
        int rawResId;
        public Song(String songId,String title,long duration,Uri uri,int rawResId){
            this.songId=songId;
            this.title=title;
            this.duration=duration;
            this.uri=uri;
            this.rawResId=rawResId;
        }

        HashMap<String,Object> toMap(){
            HashMap<String,Object> songMap=new HashMap<>();
            songMap.put("id",songId);
            songMap.put("title",title);
            songMap.put("duration",duration);
            // Bundled songs have no uri, so their map carries an empty path and their raw resource
            // id as type; MediaStore songs send type 0.
            songMap.put("uri",uri!=null?uri.getPath():"");
            songMap.put("type",rawResId);
            return songMap;
        }
    }

    /**
     * The first caller's context is kept for the life of the instance and used to open content and
     * raw resources.
     */
    public static SongPlayer getInstance(Context context){
        if(instance==null){
            synchronized (SongPlayer.class){
                if(instance==null){
                    instance=new SongPlayer(context);
                }
            }
        }
        return instance;
    }

    private SongPlayer(Context context){
        this.context=context;
        if(player==null){
            player=new MediaPlayer();
            player.setLooping(false);
        }
    }

    /**
     * Stops only if playing, then resets and releases the MediaPlayer. Afterwards instance is null
     * so getInstance creates a new player, and the pending visualizer check is removed before the
     * handler is dropped.
     */
    public void release(){
        if(playing){
            player.stop();
        }
        player.reset();
        player.release();
        player=null;
        prepared=false;
        playing=false;
        if(visualizer!=null){
            visualizer.release();
            visualizer=null;
        }
        instance=null;
        handler.removeCallbacks(visualizerCheck);
        handler=null;
    }

    public List<Song> getSongs(){
        return songs;
    }

    public int resume(){
        // When nothing is prepared, for example after stop, resuming restarts currentIndex from
        // its beginning through playIndex.
        if(!playing){
            playing=true;
            retryCount=0;
            if(prepared){
                player.start();
                if(visualizer!=null)
                    scheduleVisualizerCheck();
            }else {
                playIndex(currentIndex);
            }
        }
        return 1;
    }
    public int pause(){
        // Disables the visualizer before pausing; resume enables it again through
        // scheduleVisualizerCheck.
        if(playing){
            retryCount=0;
            playing=false;
            if(visualizer!=null){
                visualizer.setEnabled(false);
            }
            player.pause();
        }
        return 1;
    }

    public int stop(){
        // Clearing prepared means a later resume must prepare the song again rather than call
        // start.
        if(playing){
            if(visualizer!=null)
                visualizer.setEnabled(false);
            player.stop();
            playing=false;
            prepared=false;
        }
        return 1;
    }

    public int playIndex(int position){
        // Returns 1 once asynchronous preparation has begun, not when sound starts; onPrepared
        // starts playback. An index at or past the end returns 0 without touching the player; a
        // negative one reaches songs.get, which throws, and the catch gives 0.
        if(position<songs.size()){
            stop();
            // reset returns the player to its idle state so setDataSource can be called again.
            player.reset();
            if(prepared){
                prepared=false;
            }

            Log.d("yqy","media play id:"+player.getAudioSessionId());
            try {
                currentIndex=position;
                player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                if(songs.get(position).uri!=null){
                    player.setDataSource(context,songs.get(position).uri);
                    player.prepareAsync();
                    player.setOnCompletionListener(this);
                    player.setOnPreparedListener(this);
                    return 1;
                }else{
                    // Bundled songs are read from the raw resource's file descriptor range; the
                    // descriptor is closed once setDataSource has taken it.
                    AssetFileDescriptor fileDescriptor=context.getResources().openRawResourceFd(songs.get(position).rawResId);
                    if(fileDescriptor!=null){
                        player.setDataSource(fileDescriptor.getFileDescriptor(),fileDescriptor.getStartOffset(),fileDescriptor.getLength());
                        fileDescriptor.close();
                        player.prepareAsync();
                        player.setOnCompletionListener(this);
                        player.setOnPreparedListener(this);
                        return 1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Mode 0 replays the same song by seeking to the start without preparing again; the other
        // modes load the next index through playIndex and tell Dart with newsong.
        if(playMode==0){
            mp.seekTo(0);
            mp.start();
        }else{
            if(playMode==1){
                // With three songs, index 2 moves to 3 and wraps to 0.
                currentIndex++;
                if(currentIndex>=songs.size()){
                    currentIndex=0;
                }
            }else{
                currentIndex=random.nextInt(songs.size());
                if(currentIndex>=songs.size()){
                    currentIndex=0;
                }
            }
            playIndex(currentIndex);
            if(listener!=null){
                listener.invokeMethod("newsong",currentIndex);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // playing is set here so scheduleVisualizerCheck, which needs it, can enable the
        // visualizer for the new song.
        prepared=true;
        mp.start();
        playing=true;
        retryCount=0;
        if(visualizer!=null){
            awaitingSignal=true;
            scheduleVisualizerCheck();
        }
    }

    Handler handler=new Handler();
    private int retryCount=0;
    // Restarts the visualizer up to five times if it did not get enabled.
    private Runnable visualizerCheck=new Runnable() {
        @Override
        public void run() {
            if(!visualizer.getEnabled()){
                Log.d("yqy","visualizer: false");
                if(retryCount<5){
                    // The visualizer is rebuilt with the stored rate and checked again 200 ms
                    // later; after five failed retries checking stops until pause, resume or
                    // onPrepared resets retryCount.
                    startVisualizer(captureRate);
                    retryCount++;
                    scheduleVisualizerCheck();
                }
            }else{
                retryCount=0;
                Log.d("yqy","visualizer: true");
            }
        }
    };

    public int setPlayMode(int playMode) {
        // Values outside 0..2 are ignored but still answered with 1.
        if(playMode>=0&&playMode<3)
            this.playMode = playMode;
        return 1;
    }

    public void scheduleVisualizerCheck(){
        // Does nothing unless playing and a visualizer exists, so no check is queued otherwise.
        if(playing && visualizer!=null) {
            visualizer.setEnabled(true);
            handler.postDelayed(visualizerCheck, 200);
        }
    }

    private Visualizer visualizer;
    private int captureRate=6;
    public int startVisualizer(int rate){
        if(visualizer!=null){
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer=null;
        }
        // captureRate is kept for retries, and values below 1 become 6; the capture listener below
        // runs at Visualizer.getMaxCaptureRate() instead.
        captureRate=rate<1?6:rate;
        // The visualizer listens to this player's audio session, so it follows whatever song the
        // player holds.
        visualizer=new Visualizer(player.getAudioSessionId());
        visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
        // The smallest supported capture size keeps each callback's buffer short.
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
        // The listener is registered with waveform capture off and FFT capture on, at the maximum
        // capture rate.
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                // Adding 128 maps each signed byte to 0..255. The level averages only samples
                // below 121. If at least two thirds are at or above 121, the plain mean is used
                // instead, e.g. 200 of 300. When every sample is high, the division is skipped, so
                // it never divides by zero.
                int sum=0;
                int level=0;
                // number of samples at or above 121
                int highSamples=0;
                for(int i=0;i<waveform.length;i++){
                    sum+=(waveform[i]+128);
                    if(waveform[i]<121){
                        level+=(waveform[i]+128);
                    }else {
                        highSamples++;
                    }
                }
                if(highSamples<waveform.length){
                    level /=(waveform.length-highSamples);
                }
                if(highSamples>=waveform.length*2/3){
                    level=sum/waveform.length;
                }

                // The first level above 5 only clears awaitingSignal; levels are sent from the
                // next capture on.
                if (awaitingSignal) {
                    if (level > 5)
                        awaitingSignal = false;
                }
                else if(listener!=null){
                    listener.invokeMethod("dbpower",level);
                }
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fftData, int samplingRate) {
                // Captures are dropped while the player is missing or not playing.
                if(player==null||!player.isPlaying())
                    return;
                // FFT data holds interleaved real and imaginary bytes, so each pair gives one
                // magnitude: a pair of 3 and 4 gives 5. The magnitudes are summed and sent as an
                // int dbpower value.
                float magnitudes[] = new float[fftData.length / 2];
                int maxID=0;
                float magnitudeSum=0;
                for (int i = 0; i < magnitudes.length; i++) {
                    magnitudes[i] = (float)Math.hypot(fftData[2 * i], fftData[2 * i + 1]);

                    if(magnitudes[maxID]<magnitudes[i]){
                        maxID=i;
                    }
                    magnitudeSum+=magnitudes[i];
                }
                if(magnitudeSum>=0){
                    listener.invokeMethod("dbpower",(int)magnitudeSum);
                }
            }
        }, Visualizer.getMaxCaptureRate(), false, true);
        return 1;
    }

    public void setChannel(MethodChannel channel) {
        // Stored statically, so a channel set before release still reaches a new instance.
        listener = channel;
    }

    public void setAudioPermission(boolean audioPermitted) {
    }

    /**
     * A failure during the query is logged and keeps the songs added so far; the cursor is closed
     * in every case.
     */
    public void loadSongs(ContentResolver contentResolver){
        Cursor cursor=null;
        try{
            songs.clear();
            Uri audioUri= MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            cursor=contentResolver.query(audioUri,null,
                    MediaStore.Audio.Media.IS_MUSIC+" = 1",null,null);
            if(cursor!=null&&cursor.moveToFirst()){
                int titleColumn=cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int durationColumn=cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int idColumn=cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                do{
                    long songId=cursor.getLong(idColumn);
                    String songIdString=""+cursor.getLong(idColumn);
                    String songTitle=cursor.getString(titleColumn);
                    Uri uri= ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,songId);
                    // Durations are whole seconds, and only songs of at least 10 s are kept: 9999
                    // ms becomes 9 and is skipped, while 10000 ms becomes 10 and is added.
                    long duration=cursor.getLong(durationColumn)/1000;
                    if(duration>9&&!songIdString.isEmpty()){
                        songs.add(new Song(songIdString,songTitle,duration,uri,0));
                    }
                }while (cursor.moveToNext());
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            if(cursor!=null)
                cursor.close();
        }

        // With no qualifying songs, three bundled tracks are listed with fixed ids and durations
        // in seconds.
        if(songs.size()==0){
            songs.add(new Song("1","music1.mp3",13,null,R.raw.music1));
            songs.add(new Song("2","music2.mp3",30,null,R.raw.music2));
            songs.add(new Song("3","music3.mp3",127,null,R.raw.music3));
        }
    }
}
