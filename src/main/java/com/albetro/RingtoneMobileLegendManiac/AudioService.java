package com.albetro.RingtoneMobileLegendManiac;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service the audio pages share. Pages bind to it for its state and send it the
 * play/pause/stop/previous/next actions with startService; it plays the current playlist with one
 * MediaPlayer and reports what happens as broadcasts (category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.example.RingtoneMobileLegendManiac.";

    /** Sent back with every STATE_CHANGED broadcast; the pages always set 0. */
    public int playerType;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;

    public String playAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String pauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String stopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String prevAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String nextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * START (also the bind action) only makes sure the service runs. PLAY starts TRACK_INDEX (the
     * first track when there is no current one), or resumes it when it is the paused track.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (playAction().equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            play(Math.max(0, intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0)), true);
        } else if (pauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (stopAction().equals(action)) {
            stop();
        } else if (prevAction().equals(action) && playlist != null && playlist.previous()) {
            play(playlist.currentIndex(), false);
        } else if (nextAction().equals(action) && playlist != null
                && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.currentIndex(), false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With auto-play on, a newly handed playlist starts its current track at once. */
    public void setPlaylist(Playlist playlist) {
        boolean changed = playlist != this.playlist;
        this.playlist = playlist;
        if (changed && autoPlay && playlist != null) {
            play(playlist.currentIndex(), false);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track is not a bundled one: it plays from its uri. */
    public boolean isStreaming() {
        return hasTrack() && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The now-playing text: the current track's title, or "" with no track. */
    public String getTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** Playback position in ms; -1 while no prepared track. */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** Track length in ms; -1 while unknown. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    /**
     * A bundled track opens from the asset playlist.folder/uri, any other from its uri. Playing
     * begins in onPrepared. A track the user picked starts a new shuffled order when shuffle is on.
     */
    private void play(int index, boolean picked) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (state == PlaybackState.Paused && item == currentItem && index == playlist.currentIndex()) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        release();
        playlist.setCurrentIndex(index);
        if (picked && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle());
        sendBroadcast(text);
        setState(PlaybackState.Preparing);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops, then reports that the current track cannot be played. */
    private void fail() {
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, getTitle()));
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist's repeat and shuffle modes choose the next; none stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.currentIndex(), false);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
