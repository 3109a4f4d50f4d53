package com.albetro.RingtoneMobileLegendManiac;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own row-click, row-context-menu and button-click listener. Every control
 * button is routed to onClick, list taps go to onItemClick, and the row menu is built in
 * onCreateContextMenu and decoded in onContextItemSelected.
 */
public class Audio340034
  extends AndromoActivity
  implements PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
  private static boolean sEnabled = true;
  /**
   * Static, so one checker is shared by every instance of this page. isParentReachable asks it
   * about the "material" parent.
   */
  private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
  /**
   * -1 means not yet resolved. onCreate fills it from TitleHelper.getTitleRes, and the share paths
   * use it for the page-title fallback text.
   */
  int sourceId = -1;
  /**
   * -1 means no sound-setting action is waiting. Otherwise it holds menu code 1, 2 or 3 while a
   * dialog, the write-settings screen or a permission request is open. pendingTrackIndex holds the
   * row index for the same action. Every path that finishes or abandons the action resets both
   * fields to -1.
   */
  private int pendingPermissionCode = -1;
  private int pendingTrackIndex = -1;
  private int toolbarColor;
  /**
   * Re-read from PodcastPreferences on every onStart, so a change made on another screen is picked
   * up when this page comes back.
   */
  private PlayerSource playerSource = PlayerSource.STREAM;
  /**
   * One Toast is kept and reused, so each new message replaces the text of the one already on
   * screen instead of queueing another toast.
   */
  private Toast toast = null;
  /**
   * Both colors start equal. applyThemeColors overwrites them: activeColor tints the play, pause,
   * previous and next buttons and the time texts, and inactiveColor tints shuffle and repeat when
   * those modes are off.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * serviceBinding becomes true as soon as bindService is issued and serviceBound when the
   * connection arrives. onStart skips a new bind while either flag is set, and onStop clears both
   * after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These switches decide which context-menu entries onCreateContextMenu adds, and whether a
   * chosen entry still acts in onContextItemSelected.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * True when the track resource arrays must go through the playlist manager. It decides whether
   * onStop saves the playlist and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or view refresh starts track 0. refreshPlaylistView and
   * onServiceConnected clear it after acting on it.
   */
  private boolean needsRefresh;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until the options menu has been created, and also null when the refresh entry was
   * removed. Meanwhile progressPending keeps a spinner request until the item exists.
   */
  private MenuItem refreshMenuItem;
  private boolean progressPending;
  /**
   * Tells onCreateOptionsMenu whether to keep the refresh entry. It is saved in the instance state
   * so that a recreated page shows the same menu.
   */
  private boolean needRefreshAction;
  /**
   * The playlist shown in the list. It may be a separate object from the service's playlist, so
   * code compares the two with isSameAs before letting service state drive this page.
   */
  private Playlist playlist;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. Most methods check it for
   * null because the bind completes asynchronously after onStart.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheStore cacheStore;
  /**
   * These view references are looked up lazily and cached. onStop and playTrack null titleView,
   * and onStop also nulls seekBar, to force a fresh lookup.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * The last text put in the title view. It is saved in the instance state and written back to the
   * view in onCreate.
   */
  private String statusText;
  /**
   * The visibility the next blink tick applies: false hides the elapsed time and true shows it
   * again.
   */
  private boolean blinkOn = false;
  /**
   * While paused, the elapsed time blinks. INVISIBLE rather than GONE keeps the layout from
   * shifting. If the view has not been looked up yet, a tick does nothing and blinkOn does not
   * flip.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Polls the service once a second. It re-posts itself only while the service reports playing, so
   * polling ends by itself on pause or stop. A position of -1 is passed to the bar, and
   * ProgressBar clamps it to 0 while the text reads "0:00".
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((audioService != null) && (seekBar != null))
      {
        int position = audioService.getPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };
  /**
   * Created while the activity is constructed on the main thread. Fetch callbacks post dialog
   * changes through it, so those changes run on the main thread.
   */
  private final Handler handler = new Handler();
  /**
   * Text and scroll offset for the track info dialog (id 2). They are saved in onSaveInstanceState
   * and read back in onCreate, so an open dialog keeps its contents across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while dialog 2 is up. Its OK button and its cancel listener clear it, and onPrepareDialog
   * fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The item whose details are being fetched while progress dialog 3 shows. A non-null value is
   * saved as a parcelable, and on recreation it makes onCreate treat track info as pending.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * Holds the running fetch so that cancelling dialog 3, or onDestroy, can cancel it. Callbacks
   * set it back to null when they finish.
   */
  LoaderTask trackInfoTask;
  /**
   * Compared by isNewBadHtml: a live item whose uri equals this value skips the metadata fetch and
   * shows empty stream details. It is saved under "LastBad7Html".
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  private int lastRotation = -1;
  
  /**
   * Runs once the service binds. It first refreshes the seek bar and the blink state, then
   * reconciles playlists.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());
      serviceBound = true;
      setupSeekBar();
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if ((playlist != null) && (audioService != null))
      {
        // If the service already holds a non-empty playlist with the same identity, the page
        // adopts the service's object, which keeps the service's current index and state. An empty
        // or missing service playlist receives ours instead. A different non-empty service
        // playlist is left alone, so another page's playback is not replaced.
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setAutoPlay(false);
        }
        // A refresh that was waiting for the service starts the first track now that playTrack can
        // reach the service.
        if (needsRefresh)
        {
          playTrack(0);
          needsRefresh = false;
        }
      }
      updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  /**
   * The cache service is switched to this page's own cache file as soon as it connects, so cache
   * calls act on this playlist's records.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
      cacheBound = true;
      cacheService.switchCache("Audio340034_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheStore = null;
    }
  };
  private boolean cacheBound;
  private CacheRefreshTask cacheTask;
  
  /**
   * Builds the text shared for a track and wraps it in the listening_to string. When the title is
   * set, any of album, artist and year are appended in brackets, in that order and
   * comma-separated. For example, title "T" with album "A" and year "Y" gives "T (A, Y)", and
   * title "T" with year "Y" alone gives "T (Y)". A shareable uri is then appended after a space.
   * With no title, the uri alone is used. A null item leaves the text empty.
   */
  private String describeTrack(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          String details = title + " (";
          if (hasAlbum)
          {
            details = details + album;
            if (hasArtist) {
              details = details + ", " + artist;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasArtist)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + artist;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        if (item.hasShareableUri()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Only called once write-settings access is held. The pending fields are written first so that
   * the dialog listeners and onRequestPermissionsResult can find the action.
   */
  private void setTrackWithPermission(int permissionCode, int trackIndex)
  {
    pendingPermissionCode = permissionCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When a rationale is due, it is explained first. Only the positive button sends the
      // request, and the negative button, any other button or cancelling drops the pending action.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audio340034.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
              return;
            case DialogInterface.BUTTON_NEGATIVE: 
            default: 
              pendingPermissionCode = -1;
              pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The request code is the menu action code (1, 2 or 3), and onRequestPermissionsResult maps
      // it to a ringtone type.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
      return;
    }
    // The permission is already held, so the action runs now. Menu code 3 must become TYPE_ALARM
    // (4), because getRingtoneTypeName accepts only RingtoneManager types and throws for 3.
    switch (permissionCode)
    {
    case 1: 
      setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      break;
    }
    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * Asks the manager to load the saved JSON playlist, passing maxAgeMillis as the maximum age.
   * onCreate passes one day, or 0 while a track info dialog is shown or pending.
   * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
   * expandPlaylist.
   */
  private void loadPlaylistIfStale(long maxAgeMillis)
  {
    Intent intent = new Intent("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.action.LOAD", null, this, Audio340034_PlaylistManager.class);
    intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", "Audio340034_playlist.json");
    intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    // Asynchronous: nothing waits here. The activity learns the outcome only through
    // PlaylistManagerReceiver.
    startService(intent);
  }
  
  /**
   * Fills the dialog text for live streams. StreamMetadata.empty() is compared by identity and
   * treated like null. With metadata, a song title "S" on item "R" gives "R", two line breaks,
   * then "S", and the stream status lines become the shoutcast section. Artist, album and year are
   * always cleared, so those dialog rows are hidden.
   */
  private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
  {
    String shoutcastText;
    if ((metadata != null) && (metadata != StreamMetadata.empty()))
    {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
        .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  /**
   * Drops the task and pending item first, so that a later cancel of dialog 3 finds nothing to
   * cancel. The dialog swap is posted so it runs on the main thread: the progress dialog is
   * removed, and the info dialog opens scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * SHUFFLE keeps whatever drawable the button has and only switches it to the active tint.
   * SEQUENTIAL and any other mode reset the drawable and use the inactive tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE: 
        color = activeColor;
        break;
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Sets the mode on the local playlist, reshuffling it when turning shuffle on, and then on the
   * service's playlist. The service playlist is reshuffled only when there is no local playlist or
   * its tracks differ from the local ones. The choice is committed synchronously under
   * PLAYLIST_MODE. A null or empty message, as the options menu passes, shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // When the local and service playlists are the same object, as after onServiceConnected
      // adopts the service copy, sameTracks holds, and this step avoids shuffling that object a
      // second time.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.sameTracks(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF uses the plain repeat drawable with the inactive tint, and ONE_TRACK uses the repeat-one
   * drawable. The closing SRC_IN filter replaces any earlier filter, so both ONE_TRACK and
   * ALL_TRACKS end up tinted with activeColor and differ only in drawable.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ONE_TRACK: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activeColor;
        break;
      case ALL_TRACKS: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
        color = activeColor;
        break;
      default: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Updates the service first and then the local playlist, so both agree before the icon and the
   * REPEAT_MODE preference change. Menu callers pass a null message and get no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * The same click listener is used for both buttons, so the listener must tell OK from Cancel by
   * the `which` argument. Back or an outside tap goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Pause shows only when the service is playing this playlist; otherwise play shows. The buttons
   * are looked up lazily because they come from the ViewStub inflated in onCreate.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null)
    {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * False when the cache service is not connected or the uri is null or empty. Otherwise it asks
   * the cache service for the file path and checks that the file exists on disk.
   */
  private boolean hasCachedFile(String uri)
  {
    return (cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(cacheService.getPath(uri)).exists());
  }
  
  /**
   * A null lastBadHtml makes every non-null uri count as new, and a null uri is never new.
   */
  private boolean isNewBadHtml(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }
  
  /**
   * OK opens the system write-settings screen for this package with request code 50.
   * onActivityResult rechecks access on return and resumes the pending action through
   * setTrackWithPermission, which may still ask for storage access.
   */
  private void requestWriteSettingsPermission(int permissionCode, int trackIndex)
  {
    pendingPermissionCode = permissionCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:" + getPackageName()));
          startActivityForResult(intent, 50);
          return;
        case DialogInterface.BUTTON_NEGATIVE: 
        default: 
          pendingPermissionCode = -1;
          pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  // Hands the loaded playlist to the service, keeping the service's current track where it is still present.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkIntegrity();
        // If the service playlist equals the local one, the index fix-up is skipped and only the
        // playback state is copied. If it is unrelated both to the local playlist and to the new
        // one, the method returns and the service keeps its own playlist.
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is reused only while it still points at the service's current
          // item. Otherwise the current item is looked up in the new playlist by identity, then by
          // uri. For example, if the service plays "b.mp3" at index 1 and the new list has it at
          // index 3, the new list's current index becomes 3.
          int index = servicePlaylist.currentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1, from a missing item or a failed lookup, is left unapplied, and the new
          // playlist keeps its own current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the service's state keeps the list rows consistent with what is actually playing
        // once the new playlist is handed over.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 0;
    }
  }
  
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * A color of -1 means none was supplied: the foreground color of the toolbar theme's palette is
   * used, and without a toolbar theme activeColor keeps its earlier value. inactiveColor becomes a
   * muted form of activeColor from the same palette, or equals it when no toolbar theme exists.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int theme = ThemeUtils.getResourceFromAttr(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        color = ThemeUtils.getForegroundColor(ThemeUtils.getPalette(this, theme));
        activeColor = color;
      }
    }
    else
    {
      activeColor = color;
    }
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.getResourceFromAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getPalette(this, toolbarTheme), activeColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(activeColor);
    }
    TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(activeColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat are set to the inactive tint here, whatever their mode. updateShuffleIcon
    // and updateRepeatIcon set the mode-dependent tint the next time they run.
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView)findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(activeColor);
    }
  }
  
  /**
   * Checks run in a fixed order: external storage mounted, playlist present, index valid, item not
   * a live stream, and for ringtones (type 1) a phone radio present. Each failure shows a long
   * toast and stops. On success the item, the playlist folder and the type go to
   * SetRingtoneService, whose result comes back as a broadcast.
   */
  private void setRingtoneFromItem(int trackIndex, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.source.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasPhoneRadio()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.example.RingtoneMobileLegendManiac.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.example.RingtoneMobileLegendManiac.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.example.RingtoneMobileLegendManiac.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }
  
  private void setTotalTime(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  /**
   * The local current index moves even when nothing plays. Playback starts only when the adapter
   * has an item at that index and the service is connected.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (((adapter != null ? adapter.getItem(trackIndex) : null) != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setAutoPlay(false);
      // The play request goes through startService, so the service keeps running beyond the
      // binding. Clearing titleView lets setupSeekBar reload the title, because it only sets the
      // title when that view is null.
      Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
      intent.putExtra("com.example.RingtoneMobileLegendManiac.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      titleView = null;
      // When not bound yet, the same intent is used to bind. setupSeekBar then runs from
      // onServiceConnected instead of here.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      setupSeekBar();
    }
  }
  
  private void setCurrentTime(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * Returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Takes RingtoneManager types, not the menu codes 1, 2 and 3. Any other value
   * throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION: 
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM: 
      return getString(R.string.alarm_sound);
    default: 
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }
  
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }
  
  /**
   * Hands the manager a shell playlist carrying the page id, the stored modes and this class name.
   * The manager then fills it from the four track resource arrays and saves it to the JSON file
   * afterwards. The refresh spinner starts now, and PLAYLIST_EXPANDED or an ERROR broadcast with
   * ERROR_EXPANDING stops it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340034_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio340034/playlist_817997_633959_340034";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio340034_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340034_track_files);
    intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340034_track_titles);
    intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340034_track_descriptions);
    intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340034_track_types);
    intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", "Audio340034_playlist.json");
    intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }
  
  /**
   * The first call creates the adapter, with this activity as its three listeners, and later calls
   * only swap in the current playlist. The list then scrolls back to the row that
   * savePlaybackState last stored, or row 0.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio340034));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // A pending refresh starts track 0 only when the service is stopped, or paused on a different
    // playlist. Playback of any kind that is running, or a pause on this same playlist, is left as
    // it is.
    if ((needsRefresh) && (playlist != null) && (audioService != null))
    {
      boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
        playTrack(0);
      }
      needsRefresh = false;
    }
  }
  
  /**
   * Shuffle and repeat modes live in this named preferences file. The list position and playback
   * state go to getPreferences instead, which is private to this activity class.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.example.RingtoneMobileLegendManiac.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Reads REPEAT_MODE with OFF as the default when the key is absent. Enum valueOf throws
   * IllegalArgumentException for a stored name that is not a constant. The local playlist, then
   * the service, then OFF are consulted only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode repeatMode;
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null)
    {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }
  
  /**
   * Same lookup as getRepeatMode, for PLAYLIST_MODE, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode shuffleMode;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null)
    {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
  
  /**
   * Stores the first fully visible row, using 0 when none is fully visible, for
   * refreshPlaylistView to scroll back to. It also stores the playlist's state name and current
   * index. Nothing is written before the layout manager exists.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (playlist != null)
          {
            editor.putString("playbackState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Most UI updates are gated on this check, so that playback started from another playlist does
   * not drive this page's controls.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }
  
  /**
   * Visibility is restored because the blinker may have stopped on an invisible tick. Nothing
   * happens while the time view has not been looked up yet.
   */
  private void stopBlinking()
  {
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Before API 23, write-settings access comes with installation, so this is true there.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * A missing TelephonyManager counts as having a radio.
   */
  private boolean hasPhoneRadio()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * If the menu item does not exist yet, progressPending is set and onCreateOptionsMenu starts the
   * spinner once the item is created.
   */
  private void startRefreshProgress()
  {
    boolean pending;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    progressPending = pending;
  }
  
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  private void stopRefreshProgress()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }
  
  /**
   * Looks the bar up again on every call, because onStop nulls it. The bar is enabled only while
   * the service is playing this playlist, with the track duration as its maximum, and a position
   * of -1 shows as 0. When playing, a poll is posted for one second later. In any other case the
   * bar is disabled.
   */
  private void setupSeekBar()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingPlaylist()))
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null) {
            setTrackTitle(audioService.getTitle());
          }
          int position = audioService.getPosition();
          String currentTime;
          if (position != -1)
          {
            seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // Only drags by the user seek the service, and only if this playlist is still the one
        // playing. The elapsed text follows the thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
    }
  }
  
  /**
   * The playlist is passed through the manager's static holder before the service starts, because
   * the intent carries only the file name. The manager answers with PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.action.SAVE", null, this, Audio340034_PlaylistManager.class);
    intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", "Audio340034_playlist.json");
    Audio340034_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  private void startBlinking()
  {
    if (blinker != null) {
      blinker.start();
    }
  }
  
  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  /**
   * A negative index, such as a row that no longer has a position, is ignored.
   */
  @Override
  public final void onItemClick(int trackIndex)
  {
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Group id carries the action code and item id carries the row index, and onContextItemSelected
   * decodes both. Only groups 1 to 4 and 6 are added here. Track info is offered only for a
   * non-null item, and the ringtone entry only on devices with a phone radio.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
  {
    if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
    {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneMenuEnabled) && (hasPhoneRadio())) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio340034_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentResolver.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request 50 comes back from the write-settings screen. If access was granted and an action is
   * pending, it continues into the storage-permission step. If not, the pending action is dropped.
   * super runs in both cases.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
          setTrackWithPermission(pendingPermissionCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Play asks the service to play the local current index, or 0 when there is no playlist.
   * Previous and next go through the service only while it plays this playlist; otherwise they
   * just move the local selection and redraw the rows, without starting playback.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
        intent.putExtra("com.example.RingtoneMobileLegendManiac.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
        intent.putExtra("com.example.RingtoneMobileLegendManiac.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.prevAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between its two modes. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and
      // back to OFF, with a toast for each step.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      switch (getRepeatMode())
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * Item id -1 goes to super. Otherwise the group id picks the action and the item id is the row
   * index. Groups 1 to 3 go to the storage-permission step when write-settings access is held, and
   * to the write-settings dialog when it is not. A disabled entry is consumed without effect.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    if (groupId != 6)
    {
      Intent intent = null;
      switch (groupId)
      {
      case 1: 
        if (ringtoneMenuEnabled)
        {
          if (canWriteSettings())
          {
            setTrackWithPermission(1, itemId);
            return true;
          }
          requestWriteSettingsPermission(1, itemId);
        }
        return true;
      case 2: 
        if (notificationMenuEnabled)
        {
          if (canWriteSettings())
          {
            setTrackWithPermission(2, itemId);
            return true;
          }
          requestWriteSettingsPermission(2, itemId);
        }
        return true;
      case 3: 
        if (alarmMenuEnabled)
        {
          if (canWriteSettings())
          {
            setTrackWithPermission(3, itemId);
            return true;
          }
          requestWriteSettingsPermission(3, itemId);
        }
        return true;
      case 4: 
        if (shareMenuEnabled)
        {
          if (playlist != null)
          {
            AudioItem track = playlist.getItem(itemId);
            if (track != null)
            {
              String text = describeTrack(track);
              String shareText = text.length() == 0 ? getString(R.string.listening_to, TitleHelper.getTitle(this, sourceId)) : text;
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
            return true;
          }
        }
        return true;
      // Groups 11 and 12 queue a download, with and without autoplay respectively, but never for
      // uncacheable items or live streams. The bound cache service is used when connected.
      // Otherwise an intent starts the cache service with the same uri.
      case 11: 
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(itemId);
          if ((track != null) && (track.isCacheable()) && (!track.source.isLive()))
          {
            if (cacheService != null)
            {
              cacheService.download(track.uri, false, true);
              break;
            }
            Intent downloadIntent = new Intent("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI", track.uri);
            downloadIntent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUTOPLAY", true);
            startService(downloadIntent);
            break;
          }
        }
        return true;
      case 12: 
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(itemId);
          if ((track != null) && (track.isCacheable()) && (!track.source.isLive()))
          {
            if (cacheService != null)
            {
              cacheService.download(track.uri, false, false);
              return true;
            }
            Intent downloadIntent = new Intent("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI", track.uri);
            downloadIntent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        return true;
      case 13: 
        if ((playlist != null) && (cacheService != null))
        {
          AudioItem track = playlist.getItem(itemId);
          if (track != null)
          {
            cacheService.cancelDownload(track.uri);
            return true;
          }
        }
        return true;
      case 14: 
      case 15: 
        playTrack(itemId);
        break;
      // Groups 16 and 17 pause or stop only when the row is the current item of the playlist the
      // service is playing. Any other row is consumed without effect.
      case 16: 
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
        {
          audioService.playerType = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      case 17: 
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
        {
          audioService.playerType = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      // Group 18 restarts a track: the current playing row is seeked to 0 and its saved progress
      // reset. Any other row only has its saved cache progress reset, which needs the cache
      // service. The rows redraw only if something changed.
      case 18: 
        if ((audioService != null) && (playlist != null))
        {
          boolean changed = false;
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
          {
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getItemUri(itemId), 0);
            }
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.setProgress(playlist.getItemUri(itemId), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      case 19: 
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(itemId);
          if (track != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteItem(track.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI", track.uri);
            startService(deleteIntent);
            return true;
          }
        }
        return true;
      default: 
        return super.onContextItemSelected(menuItem);
      }
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    }
    // Group 6 opens progress dialog 3. Its onPrepareDialog reads gettingTrackInfoItem and starts
    // the matching fetch.
    if (playlist != null)
    {
      AudioItem track = playlist.getItem(itemId);
      if (track != null)
      {
        track.source.isLive();
        gettingTrackInfoItem = track;
        showDialog(3);
      }
    }
    return true;
  }
  
  /**
   * The controls stub must be inflated before any button lookup, because the buttons live in it.
   * NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady looks up.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio340034_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (sourceId == -1) {
      sourceId = TitleHelper.getTitleRes(this);
    }
    // Track info counts as pending when the dialog was showing or a fetch was in flight. A pending
    // one makes loadPlaylistIfStale ask with a maximum age of 0 instead of one day.
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (gettingTrackInfoItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    needsRefresh = false;
    // When the manager is already busy, as after a rotation mid-load, no second request is made. A
    // fresh start only recomputes the expandable flags, and a running expansion gets its spinner
    // back.
    if (!Audio340034_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio340034_track_types, R.array.Audio340034_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        loadPlaylistIfStale((!showingTrackInfo) && (!trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio340034/playlist_817997_633959_340034";
        Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Audio340034_track_files, R.array.Audio340034_track_titles, R.array.Audio340034_track_descriptions, R.array.Audio340034_track_types);
        loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        loadedExpander.shuffleMode = getShuffleMode();
        loadedExpander.repeatMode = getRepeatMode();
        loadedExpander.className = getClass().getName();
        playlist = loadedExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio340034_track_types, R.array.Audio340034_track_files);
      }
      if (Audio340034_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    applyThemeColors(-1);
  }
  
  /**
   * Managed dialogs: 2 is the track info dialog and 3 is the fetch progress. Both ways of closing
   * dialog 2 clear showingTrackInfo, so it is not reshown after recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress cancels the running fetch and removes the dialog, so the next
      // showDialog(3) builds it fresh and onPrepareDialog starts a new fetch. With no task
      // running, cancelling does nothing more.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  /**
   * The refresh item exists only for expandable playlists, and a spinner requested earlier starts
   * here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels any running fetch and drops the pending item and the service reference.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
  }
  
  /**
   * Returning false for unhandled items passes them to super. The repeat entries act only when a
   * playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // Share prefers the service's current track: its title, unless it is the no_track placeholder,
    // followed by its shareable uri after a space. Without a service track it uses the local
    // current item through describeTrack. Empty text falls back to the page title.
    case R.id.share: 
      String text = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String title = audioService.getTitle();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasShareableUri()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.currentIndex() != -1))
      {
        text = describeTrack(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, TitleHelper.getTitle(this, sourceId)) : text;
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(menuItem);
    }
    return true;
  }
  
  /**
   * Saving on every pause lets refreshPlaylistView restore the list position when the page comes
   * back.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }
  
  /**
   * For dialog 2, each section (artist, album, year, stream details, description) shows its
   * heading, rule and text only when its text is non-empty. An empty title shows
   * track_has_no_title. The scroll restore is posted so it runs after the dialog has laid out.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // For dialog 3, the fetch depends on the item. Live streams fetch stream metadata unless
      // their uri matches lastBadHtml, in which case details open at once with empty metadata.
      // Assets are read from the APK. Other items go to ShoutcastFetchTask with their uri.
      final AudioItem pendingItem = gettingTrackInfoItem;
      if (pendingItem != null)
      {
        if (pendingItem.source.isLive())
        {
          if (isNewBadHtml(pendingItem.uri))
          {
            gettingTrackInfoItem = pendingItem;
            HtmlFetchTask.ResultListener metadataListener = new HtmlFetchTask.ResultListener()
            {
              @Override
              public void onItemResolved(StreamMetadata metadata)
              {
                showTrackInfo(pendingItem, metadata);
              }
              @Override
              public void onError(String html, int code)
              {
                new Audio340034ItemCallback(Audio340034.this, pendingItem).onError(html, code);
              }
            };
            HtmlFetchTask metadataTask = new HtmlFetchTask(metadataListener);
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[] { pendingItem.uri });
            return;
          }
          showTrackInfo(pendingItem, StreamMetadata.empty());
          return;
        }
        gettingTrackInfoItem = pendingItem;
        // A null result gives empty album, artist and year and falls back to the item's own title.
        // Fields of a non-null result may still be null, and onPrepareDialog treats null as empty.
        TrackInfoListener tagsListener = new TrackInfoListener()
        {
          @Override
          public void onTrackInfo(TrackInfo info)
          { String title = info != null ? info.title : null, album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            removeDialog(3);
            trackInfoTitle = (title != null) && (title.length() > 0) ? title : pendingItem.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = pendingItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };
        if (pendingItem.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
          trackInfoTask = assetTask;
          try
          {
            String uri = pendingItem.uri;
            // Until the playlist has loaded (after a rotation) the page's own folder is used. For
            // example, folder "tones" with uri "a.mp3" opens "tones/a.mp3", and a null or empty
            // folder uses the uri as it is.
            String folder = playlist != null ? playlist.folder : "Audio340034";
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  fillTrackInfo(pendingItem, StreamMetadata.empty());
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        ShoutcastFetchTask remoteTask = new ShoutcastFetchTask(tagsListener);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { pendingItem.uri });
        return;
      }
      // With no pending item, there is nothing to fetch. The progress dialog is removed through a
      // post, so the removal runs after this prepare call returns.
      if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Each time the menu opens, the radio entries matching the stored shuffle and repeat modes are
   * checked.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int checkedId = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * The request code is the action code 1, 2 or 3, which maps to ringtone types 1, 2 and 4. Only
   * the first result is checked. An empty result array, as from an
   * interrupted request, counts as denied. The pending fields are cleared on every path.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * Acts only for expandable playlists, and reads the manager's last status. After an expansion
   * the resources are expanded again, and after a save the saved copy is reloaded if older than
   * one day. Any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.resume();
      PlaylistStatus status = Audio340034_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The scroll offset is captured only while dialog 2 is showing. Otherwise the key is absent, and
   * onCreate defaults it to 0. Every key here must match the names onCreate reads.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Binds with autocreate unless a bind is already done or pending. Each receiver is
   * registered only when its field is null, matching the unregistering and nulling in onStop.
   * setupSeekBar runs again because onStop cleared seekBar.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerSource = PodcastPreferences.getPlayerSource(this);
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      // The service is bound with its START action and player type 0 in the intent.
      Intent intent = new Intent("com.example.RingtoneMobileLegendManiac.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.example.RingtoneMobileLegendManiac.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.example.RingtoneMobileLegendManiac.broadcast.STATE_CHANGED");
      filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.POSITION_CHANGED");
      filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.TRACK_CHANGED");
      filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.example.RingtoneMobileLegendManiac.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.example.RingtoneMobileLegendManiac.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    setupSeekBar();
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
   * task, unbinds, unregisters and nulls each receiver so onStart can register them again, clears
   * the cached views and stops the spinner.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Audio340034_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    // This also clears progressPending, so a spinner requested before the stop is not restarted by
    // a later onCreateOptionsMenu.
    stopRefreshProgress();
  }
  
  /**
   * A background of -1 means the swatch has no color, and the controls keep their background. The
   * foreground color always goes to applyThemeColors, where -1 again means "derive from the
   * theme".
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(foregroundColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Reconciles cache records with disk and playback on a background thread, reading the activity's
   * fields directly. The result is whether any record changed, and onPostExecute redraws the rows
   * only when it did and the task was not cancelled.
   */
  final class CacheRefreshTask
    extends AsyncTask
  {
    Audio340034 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.cacheService != null))
      {
        // A record stays marked downloaded only when storage is available and its file exists. For
        // example, with storage unavailable every downloaded record is unmarked.
        boolean cleanupEnabled = CacheSettings.isStorageAvailable();
        boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, the empty item stands in for the current one,
          // so no row here counts as current.
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem track = activity.playlist.getItem(index);
            if (track != null)
            {
              String uri = track.uri;
              boolean isCurrent = track.isSameAs(currentItem);
              if (activity.cacheService.containsItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if ((cacheItem.downloaded) && (!((cleanupEnabled) && (activity.hasCachedFile(uri)))))
                {
                  activity.cacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued records are started when auto-download is on, but not for uncacheable
                // items or live streams. Playing or streaming markers left on rows that are not
                // the current track are reset to STOPPED.
                if ((queueEnabled) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((track.isCacheable()) && (!track.source.isLive())) {
                    activity.cacheService.download(track.uri, false, false);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playingThisPlaylist) || (!isCurrent)))
                {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row takes its status from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, and unchanged in any other state.
              if ((playingThisPlaylist) && (isCurrent))
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem track = activity.playlist.getItem(index);
            if (track != null)
            {
              String uri = track.uri;
              if ((activity.cacheService.containsItem(uri)) && (activity.cacheService.getItem(uri).downloaded) && (!((cleanupEnabled) && (activity.hasCachedFile(uri)))))
              {
                activity.cacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * The result is the Boolean built in doInBackground. A cancelled task or an unchanged cache
     * leaves the list untouched.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.example.RingtoneMobileLegendManiac.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.example.RingtoneMobileLegendManiac.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Every broadcast is ignored unless the service is playing this playlist. STATE_CHANGED parses
   * the state name with valueOf, updates the controls and blinking, and redraws the rows.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.example.RingtoneMobileLegendManiac.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.example.RingtoneMobileLegendManiac.extra.STATE");
        intent.getIntExtra("com.example.RingtoneMobileLegendManiac.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the service's title and the pause button and zeroes the progress.
        // Stopped also zeroes it and clears the title unless it is the no_track placeholder.
        // Playing re-runs setupSeekBar, which restarts polling. Paused starts the blink.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getTitle());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped: 
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          setupSeekBar();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.example.RingtoneMobileLegendManiac.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra moves the bar to 0.
          int position = intent.getIntExtra("com.example.RingtoneMobileLegendManiac.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.example.RingtoneMobileLegendManiac.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Empty or missing text shows the no_track placeholder. Non-empty text is blanked while
        // the service is stopped and the title is not already the placeholder.
        String nowPlaying = intent.getStringExtra("com.example.RingtoneMobileLegendManiac.extra.NOW_PLAYING_TEXT");
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      // Only ERROR reaches the body, and a non-null message replaces the title. TRACK_CHANGED has
      // no handling here.
      if ((!"com.example.RingtoneMobileLegendManiac.broadcast.TRACK_CHANGED".equals(action)) && ("com.example.RingtoneMobileLegendManiac.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.example.RingtoneMobileLegendManiac.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Handles manager results. Loaded and expanded playlists replace the local one, take the stored
   * shuffle and repeat modes, are synced into the service, and refresh the list and icons.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean attachToService = true;
      if ("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist is replaced, against the old local one. With no service, or
        // a service holding a different playlist, the new list is not attached, so another page's
        // playback is left alone.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          attachToService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio340034_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          // The loaded copy is saved again, so that the stored modes just applied are written
          // back.
          savePlaylist();
          if (attachToService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
          setupSeekBar();
          if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A failed load falls back to expanding the resource arrays. That answer comes back as
        // PLAYLIST_EXPANDED.
        expandPlaylist();
        return;
      }
      if ("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same flow as a load, without the extra save, because the expand request already asked
        // the manager to save. The spinner stops even when no playlist came back.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          attachToService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio340034_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          if (attachToService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }
        stopRefreshProgress();
        return;
      }
      // For ERROR broadcasts only ERROR_EXPANDING acts, stopping the spinner. Saving and loading
      // errors change nothing here.
      if ((!"com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusExtra = intent.getStringExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.STATUS");
        if (statusExtra != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status)
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            stopRefreshProgress();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
}
