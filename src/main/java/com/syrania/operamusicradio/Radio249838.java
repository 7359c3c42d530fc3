/*
 * Runs one radio screen: it shows a playlist in a RecyclerView, drives an AudioService through
 * start-service intents, and mirrors that service's state in play/pause buttons, a title, a time
 * text and an optional seek bar. The playlist is either built directly from resource arrays or
 * loaded, expanded and saved by Radio249838_PlaylistManager, whose results come back as local
 * broadcasts. onStart binds the audio service and registers the receivers, and onStop undoes both.
 * The service connection and refreshPlaylistAdapter reconcile the screen's playlist with the
 * service's playlist and consume any pending auto-play request. Context-menu actions cover
 * track-info dialogs filled by background tasks, sharing, cache downloads and deletes, and
 * ringtone setting behind a two-stage permission flow.
 */
package com.syrania.operamusicradio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * item-context listener, so every row tap and long-press lands in this activity.
 */
public class Radio249838
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
  private static boolean initialized = true;
  /**
   * Shared by all instances; created once in the static block and asked by isParentReachable
   * whether the parent screen can be reached under the "material" key.
   */
  private static AndromoActivity.ParentChecker compatHelper;
  private int toolbarColor;
  private String statusText;
  /**
   * Set only by playerConnection once the bind succeeds and cleared in onDestroy; nearly every
   * method checks it for null, because the screen is used before the bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * Tracked by cacheConnection; when cacheService is null, the cache actions fall back to sending
   * intents to AudioCacheService instead of calling it directly.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Background reconciliation of cache entries; onStop cancels it with interruption and drops the
   * reference.
   */
  private CacheSyncTask cacheTask;
  /**
   * Content view of the track-info dialog (id 2): inflated in onCreateDialog, filled in
   * onPrepareDialog, and read in onSaveInstanceState to capture the scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog, reset to 0 for each new dialog, saved only while the dialog
   * is showing, and reapplied by a posted scroll in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo* strings hold the contents of the info dialog. They are written by fillTrackInfo
   * and round-tripped through the saved-instance Bundle, so the dialog can be rebuilt after
   * recreation without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is non-null from the context-menu click until
   * showTrackInfo or a failure clears it, and a non-null value restored in onCreate counts as an
   * open dialog.
   */
  AudioItem trackInfoItem;
  /**
   * Running info fetch. It is cancelled if the progress dialog is cancelled or the activity is
   * destroyed, so a late result is not delivered into a torn-down screen.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri compared by isNewHtml; a live item whose uri equals it skips the stream fetch and shows
   * empty listener stats. It is kept across recreation under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist is obtained through the manager service (load, expand, save) rather
   * than built in memory in onCreate; onStop and onRestart act only in that case.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to start once both the playlist and the service are available. It is consumed
   * by onServiceConnected or refreshPlaylistAdapter, whichever finds both ready.
   */
  private boolean autoPlayPending;
  /**
   * Set when the framework retains state for a configuration change and cleared in the next
   * onPause.
   */
  private boolean configChanging;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item whose action view shows the spinner; null when the menu is not built yet or
   * the refresh item was removed.
   */
  private MenuItem refreshItem;
  /**
   * Records that the spinner was requested before refreshItem existed, so onCreateOptionsMenu
   * starts it as soon as the item is inflated.
   */
  private boolean progressWhenReady;
  /**
   * Whether the refresh item stays in the options menu; it is true for expandable playlists and
   * survives recreation.
   */
  private boolean needRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheBindingTask cacheMonitor;
  private SeekBar progressBar;
  private TextView timeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Index passed to StationNames for the share fallback text; -1 until onCreate fills in the
   * default.
   */
  int stationIndex;
  /**
   * permissionType and permissionItemIndex describe one ringtone request that is waiting on a
   * permission answer: type 1 is ringtone, 2 notification, 3 alarm, and -1 in both means nothing
   * is pending. The type also doubles as the runtime-permission request code.
   */
  private int permissionType;
  private int permissionItemIndex;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType;
  /**
   * One Toast reused by showToast, so rapid mode toggles replace the visible text instead of
   * queuing several toasts.
   */
  private Toast toast;
  /**
   * Both colours start from this fixed value and are overwritten by applyThemeColors.
   */
  private int themeColor;
  private int themeTintColor;
  /**
   * serviceBound is true between onServiceConnected and unbind or disconnect. serviceBinding is
   * true once bindService was called, so onStart does not bind a second time while a connection is
   * still pending.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  /**
   * These four flags decide which context-menu entries appear and whether their actions run;
   * onCreateItemContextMenu and onContextItemSelected both check them.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  /**
   * When true the share item is pinned to the toolbar with its icon; otherwise it is removed from
   * the menu.
   */
  private boolean shareMenuVisible;
  /**
   * Phase of the paused-time blink; flipped on every timer tick.
   */
  private boolean timeBlinkState;
  /**
   * No-argument Handler, bound to the looper of the thread that constructs the activity; used to
   * post dialog changes from the info-fetch paths.
   */
  private final Handler handler;
  private int displayRotation;
  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. Once
   * consumed it is reset to -1 so the track plays only once.
   */
  private int autoPlayTrack;
  private ServiceConnection playerConnection;
  private ServiceConnection cacheConnection;
  private BlinkTimer blinkTimer;
  private Runnable progressUpdater;
  
  static
  {
    // Built once per class load and shared by every instance of the screen.
    compatHelper = new AndromoActivity.ParentChecker();
  }
  
  /**
   * Sets the -1 "none" markers and the default flags, and creates the service connections and the
   * runnables that capture this instance.
   */
  public Radio249838()
  {
    this.stationIndex = -1;
    
    this.permissionType = -1;
    
    this.permissionItemIndex = -1;
    
    this.playerType = PlayerType.STREAM;
    
    this.toast = null;
    
    // Used unchanged only if applyThemeColors cannot resolve a colour from the toolbar theme.
    this.themeColor = -536870913;
    
    this.themeTintColor = -536870913;
    
    this.serviceBound = false;
    
    this.serviceBinding = false;
    
    this.ringtoneAllowed = false;
    
    this.notificationAllowed = false;
    
    this.alarmAllowed = false;
    
    this.shareAllowed = false;
    
    this.shareMenuVisible = false;
    
    this.timeBlinkState = false;
    
    this.handler = new Handler();
    
    this.displayRotation = -1;
    
    this.autoPlayTrack = -1;
    
    // Handles binding to AudioService. On connect it refreshes the views, resumes the blink if
    // this playlist is paused, reconciles playlists and applies any pending auto-play, in that
    // order.
    this.playerConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
      {
        // The binder is a ServiceBinder holding a reference to the service; get() may yield null,
        // which the checks below tolerate.
        Radio249838.this.audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
        Radio249838.this.serviceBound = true;
        Radio249838.isTimeDisplayEnabled();
        Radio249838.this.updatePlaybackViews();
        // A service that was already paused on this playlist before the activity came back resumes
        // the blinking time text.
        if ((Radio249838.this.audioService != null) && (Radio249838.this.isPlayingThisPlaylist()) && (Radio249838.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
          Radio249838.this.startBlinking();
        }
        if ((Radio249838.this.playlist != null) && (Radio249838.this.audioService != null))
        {
          Playlist localPlaylist = Radio249838.this.audioService.getPlaylist();
          // A non-empty service playlist that matches ours replaces our object, so the service's
          // current index and state drive the list. A non-matching one is left alone. An empty or
          // missing one is given our playlist instead.
          if ((localPlaylist != null) && (localPlaylist.size() != 0))
          {
            if (Radio249838.this.playlist.matches(localPlaylist))
            {
              Radio249838.this.playlist = localPlaylist;
              // The same type code 3 that every play intent from this screen carries.
              Radio249838.this.audioService.playerType = 3;
              Radio249838.this.audioService.setAutoPlay(Radio249838.isCachingEnabled());
              Radio249838.isCachingEnabled();
              
              PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Radio249838.this.recycler.getAdapter();
              if (localPlaylistAdapter != null) {
                // The adapter must hold the same Playlist object as this.playlist, or row
                // highlights would follow a stale copy.
                localPlaylistAdapter.setPlaylist(localPlaylist);
              }
            }
          }
          else
          {
            Radio249838.this.audioService.setPlaylist(Radio249838.this.playlist);
            Radio249838.this.audioService.playerType = 3;
            Radio249838.this.audioService.setAutoPlay(Radio249838.isCachingEnabled());
          }
          Radio249838.isCachingEnabled();
          // An explicit track from the launching intent wins over the generic pending request. For
          // example, AutoPlayTrack=4 plays index 4 and clears both markers, so track 0 is not also
          // started.
          if (Radio249838.this.autoPlayTrack >= 0)
          {
            Radio249838.this.playTrack(Radio249838.this.autoPlayTrack);
            Radio249838.this.autoPlayTrack = -1;
            Radio249838.this.autoPlayPending = false;
            return;
          }
          if (Radio249838.this.autoPlayPending)
          {
            Radio249838.this.playTrack(0);
            Radio249838.this.autoPlayPending = false;
          }
        }
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
      {
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        Radio249838.this.serviceBound = false;
      }
    };
    
    this.cacheConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
      {
        // Handles binding to AudioCacheService: it stores the service, names the shared cache
        // file, then gives the service this screen's own cache file name to merge in.
        Radio249838.this.cacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
        Radio249838.this.cacheBound = true;
        Radio249838.this.cacheService.setCurrentCache("audio_cache.dat");
        Radio249838.this.cacheService.mergeAndDelete("Radio249838_cache.dat");
        Radio249838.isCachingEnabled();
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
      {
        // Drops the reference to the monitoring task together with the bound flag.
        Radio249838.this.cacheBound = false;
        Radio249838.this.cacheMonitor = null;
        Radio249838.isCachingEnabled();
      }
    };
    
    // Blinks the time text while paused. The runnable alternates between 0 (VISIBLE) and 4
    // (INVISIBLE); starting from false, the first tick hides the text and the second shows it
    // again.
    this.blinkTimer = new BlinkTimer(new Runnable()
    {
      @Override
      public final void run()
      {
        if (Radio249838.this.timeView != null)
        {
          Radio249838.this.timeView.setVisibility(Radio249838.this.timeBlinkState ? 0 : 4);
          Radio249838.this.timeBlinkState = (!Radio249838.this.timeBlinkState);
        }
      }
    });
    
    // Polls the service position once a second while playing. It reposts itself only when
    // isPlaying() is true, so it stops on its own after pause or stop and is restarted by
    // updatePlaybackViews.
    this.progressUpdater = new Runnable()
    {
      @Override
      public final void run()
      {
        if (Radio249838.this.audioService != null)
        {
          if (Radio249838.this.progressBar != null)
          {
            int i = Radio249838.this.audioService.getPosition();
            // A position of -1 means the service has none; the time text then shows "0:00" instead
            // of a formatted value.
            if (i != -1)
            {
              Radio249838.this.progressBar.setProgress(i);
              Radio249838.this.setTimeText(TimeFormatter.format(i));
            }
            else
            {
              Radio249838.this.progressBar.setProgress(i);
              Radio249838.this.setTimeText("0:00");
            }
            if (Radio249838.this.audioService.isPlaying()) {
              Radio249838.this.progressBar.postDelayed(Radio249838.this.progressUpdater, 1000L);
            }
            return;
          }
          // Without a seek bar, only the time text is updated, using the same -1 rule and the same
          // 1000 ms repost.
          Radio249838.isTimeDisplayEnabled();
          int i = Radio249838.this.audioService.getPosition();
          if (i != -1) {
            Radio249838.this.setTimeText(TimeFormatter.format(i));
          } else {
            Radio249838.this.setTimeText("0:00");
          }
          if (Radio249838.this.audioService.isPlaying()) {
            Radio249838.this.timeView.postDelayed(Radio249838.this.progressUpdater, 1000L);
          }
        }
      }
    };
  }
  
  /**
   * Dispatches the transport buttons and the shuffle and repeat indicators by view id; a null view
   * is ignored.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null) {
      return;
    }
    int i = paramView.getId();
    if (i == com.syrania.operamusicradio.R.id.play)
    {
      if (this.audioService != null)
      {
        // The playlist is handed over before the play command, so the service plays from this
        // screen's list. The command itself goes through startService with the current index, or 0
        // when no playlist exists.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        
        localIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        localIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
        startService(localIntent);
        
        // These two calls' results are discarded; the event is logged with fixed category, action
        // and label strings.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio249838");
      }
    }
    else if (i == com.syrania.operamusicradio.R.id.pause)
    {
      if (this.audioService != null)
      {
        Intent localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
    }
    else if (i == com.syrania.operamusicradio.R.id.stop)
    {
      if (this.audioService != null)
      {
        Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
    }
    else if (i == com.syrania.operamusicradio.R.id.prev)
    {
      // When the service is playing this playlist it moves tracks itself. Otherwise only the local
      // index moves and the list is redrawn, so the highlight shifts without starting playback.
      if (isPlayingThisPlaylist())
      {
        Intent localIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        
        RecyclerView.Adapter localAdapter = this.recycler.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, com.syrania.operamusicradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == com.syrania.operamusicradio.R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        Intent localIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
      else if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        
        RecyclerView.Adapter localAdapter = this.recycler.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, com.syrania.operamusicradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == com.syrania.operamusicradio.R.id.indicator_shuffle)
    {
      // With no playlist, getPlayMode supplies SEQUENTIAL, so the first tap turns shuffle on.
      if ((playlist != null ? playlist.shuffleMode : getPlayMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(com.syrania.operamusicradio.R.string.audio_shuffle_is_on));
      } else {
        setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.syrania.operamusicradio.R.string.audio_shuffle_is_off));
      }
    }
    else if (i == com.syrania.operamusicradio.R.id.indicator_repeat)
    {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each step.
      // A missing playlist counts as OFF, so a tap sets ONE_TRACK on the service and in
      // preferences.
      switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.syrania.operamusicradio.R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.syrania.operamusicradio.R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.syrania.operamusicradio.R.string.repeat_is_off));
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * Negative adapter positions are ignored; any other row starts that track and logs a play event.
   */
  @Override
  public final void onItemClick(int paramInt)
  {
    if (paramInt < 0) {
      return;
    }
    playTrack(paramInt);
    
    getEventName();
    getActivityTitleForAnalytics();
    
    Analytics.trackEvent("Radio", "Play", "Radio249838");
  }
  
  /**
   * Builds the long-press menu: each entry's item id is the playlist index and its group id is the
   * action, which onContextItemSelected decodes. Nothing is added for an invalid index.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, com.syrania.operamusicradio.R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(com.syrania.operamusicradio.R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires telephony, using the same test that setRingtone applies
      // to ringtone type 1.
      if ((this.ringtoneAllowed) && (hasPhoneService())) {
        paramContextMenu.add(1, paramInt, 0, com.syrania.operamusicradio.R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        paramContextMenu.add(2, paramInt, 0, com.syrania.operamusicradio.R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        paramContextMenu.add(3, paramInt, 0, com.syrania.operamusicradio.R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        paramContextMenu.add(4, paramInt, 0, com.syrania.operamusicradio.R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Decodes the menu item: the group id selects the action and the item id is the playlist index.
   * An id of -1 and unknown groups are passed to the superclass; every handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    if (i != -1)
    {
      Intent localIntent = null;
      String shareText;
      AudioItem localAudioItem;
      switch (paramMenuItem.getGroupId())
      {
      // Stores the item before showing progress dialog 3, because onPrepareDialog reads
      // trackInfoItem to start the matching fetch.
      case 6: 
        if (this.playlist != null)
        {
          localAudioItem = this.playlist.getItem(i);
          if (localAudioItem != null)
          {
            localAudioItem.type.isLive();
            this.trackInfoItem = localAudioItem;
            showDialog(3);
          }
        }
        break;
      // Groups 1 to 3 first need the system write-settings permission on API 23+. Without it a
      // confirm dialog sends the user to the settings screen, and onActivityResult resumes the
      // request.
      case 1: 
        if (this.ringtoneAllowed)
        {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, i);
          } else {
            requestWriteSettingsPermission(1, i);
          }
        }
        break;
      case 2: 
        if (this.notificationAllowed)
        {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, i);
          } else {
            requestWriteSettingsPermission(2, i);
          }
        }
        break;
      case 3: 
        if (this.alarmAllowed)
        {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, i);
          } else {
            requestWriteSettingsPermission(3, i);
          }
        }
        break;
      case 4: 
        if (this.shareAllowed)
        {
          if (this.playlist != null)
          {
            localAudioItem = this.playlist.getItem(i);
            if (localAudioItem != null)
            {
              // Falls back to "listening to" plus the station name when the built text is empty.
              shareText = buildNowPlayingText(localAudioItem);
              if (shareText.length() == 0)
              {
                String stationName = StationNames.getName(this, this.stationIndex);
                shareText = getString(com.syrania.operamusicradio.R.string.listening_to, new Object[] { stationName });
              }
              localIntent = new Intent("android.intent.action.SEND");
              localIntent.setType("text/plain");
              localIntent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, com.syrania.operamusicradio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, com.syrania.operamusicradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (localIntent != null) {
            startActivity(localIntent);
          }
        }
        break;
      // Download-then-play for a non-live downloadable item. It builds a PendingIntent that plays
      // index i through AudioService and nests a second one that reloads the saved playlist JSON.
      // Both use fresh IdGenerator request codes so they do not collide with other PendingIntents.
      case 11: 
        if (this.playlist != null)
        {
          localAudioItem = this.playlist.getItem(i);
          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLive()))
          {
            int j = IdGenerator.next();
            
            Playlist localPlaylist = this.playlist;
            
            shareText = localAudioItem.title;
            
            Intent localIntent1 = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
            
            localIntent1.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", i);
            
            localIntent1.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            if (localPlaylist != null) {
              localIntent1.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", localPlaylist.id);
            }
            localIntent1.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio249838_PlaylistManager.getActionPrefix());
            if ((shareText != null) && (!shareText.isEmpty())) {
              localIntent1.putExtra("com.syrania.operamusicradio.extra.TITLE", shareText);
            }
            Intent localIntent2 = Radio249838_PlaylistManager.createLoadIntent(this, "Radio249838_playlist.json");
            
            PendingIntent localPendingIntent2 = PendingIntent.getService(this, IdGenerator.next(), localIntent2, 0);
            
            localIntent1.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", localPendingIntent2);
            
            PendingIntent localPendingIntent1 = PendingIntent.getService(this, j, localIntent1, 0);
            // PendingIntent.getService may return null; the user is told and the download is not
            // started.
            if (localPendingIntent1 == null)
            {
              Toast.makeText(this, com.syrania.operamusicradio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly. Otherwise a DOWNLOAD intent with the
            // source uri and the autoplay PendingIntent starts AudioCacheService.
            if (this.cacheService != null)
            {
              this.cacheService.startDownload(localAudioItem.uri, false, true, localPendingIntent1);
            }
            else
            {
              Intent localIntent3 = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              
              localIntent3.putExtra("com.syrania.operamusicradio.extra.FROM_URI", localAudioItem.uri);
              
              localIntent3.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
              localIntent3.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", localPendingIntent1);
              startService(localIntent3);
            }
            getEventName();
            getActivityTitleForAnalytics();
            
            Analytics.trackEvent("Radio", "Play", "Radio249838");
          }
        }
        break;
      // Download without autoplay, with the same bound-or-intent choice and the same downloadable,
      // non-live requirement.
      case 12: 
        if (this.playlist != null)
        {
          localAudioItem = this.playlist.getItem(i);
          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLive())) {
            if (this.cacheService != null)
            {
              this.cacheService.download(localAudioItem.uri);
            }
            else
            {
              localIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              
              localIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", localAudioItem.uri);
              
              localIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
              startService(localIntent);
            }
          }
        }
        break;
      // Cancelling a download works only through a bound cache service; there is no intent
      // fallback for this group.
      case 13: 
        if ((this.playlist != null) && (this.cacheService != null))
        {
          localAudioItem = this.playlist.getItem(i);
          if (localAudioItem != null) {
            this.cacheService.cancelDownload(localAudioItem.uri);
          }
        }
        break;
      case 14: 
      case 15: 
        playTrack(i);
        
        getEventName();
        getActivityTitleForAnalytics();
        
        Analytics.trackEvent("Radio", "Play", "Radio249838");
        break;
      // Pause applies only when the row is the service's current track in this same playlist;
      // auto-play is switched off first.
      case 16: 
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          
          localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(localIntent);
        }
        break;
      case 17: 
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          
          localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(localIntent);
        }
        break;
      // Resets the position of index i. For the service's current track it resets playback and
      // zeroes the cached progress; for other rows it only zeroes the cached progress, and only
      // when the cache service is bound. The list is redrawn only when something was reset.
      case 18: 
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean reset = false;
          if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
          {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            
            this.audioService.resetPlayback();
            if (this.cacheService != null) {
              this.cacheService.setProgress2(this.playlist.getUri(i), 0);
            }
            reset = true;
          }
          else if (this.cacheService != null)
          {
            this.cacheService.setProgress2(this.playlist.getUri(i), 0);
            reset = true;
          }
          if (reset)
          {
            RecyclerView.Adapter localAdapter = this.recycler.getAdapter();
            if (localAdapter != null) {
              localAdapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached copy, either directly or through a DELETE intent to AudioCacheService.
      case 19: 
        if (this.playlist != null)
        {
          localAudioItem = this.playlist.getItem(i);
          if (localAudioItem != null) {
            if (this.cacheService != null)
            {
              this.cacheService.deleteCached(localAudioItem.uri);
            }
            else
            {
              localIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              
              localIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", localAudioItem.uri);
              startService(localIntent);
            }
          }
        }
        break;
      default: 
        return super.onContextItemSelected(paramMenuItem);
      }
      return true;
    }
    return super.onContextItemSelected(paramMenuItem);
  }
  
  /**
   * Inflates the options menu, then pins or removes share and keeps or removes refresh according
   * to the saved flags. If a spinner was requested before the menu existed, it is started here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(com.syrania.operamusicradio.R.menu.radio_list_options_menu, paramMenu);
    if (this.shareMenuVisible)
    {
      MenuItem localMenuItem1 = paramMenu.findItem(com.syrania.operamusicradio.R.id.share);
      if (localMenuItem1 != null)
      {
        localMenuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem1 != null)
        {
          localMenuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem1.setIcon(com.syrania.operamusicradio.R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(com.syrania.operamusicradio.R.id.share);
    }
    if (this.needRefresh)
    {
      this.refreshItem = paramMenu.findItem(com.syrania.operamusicradio.R.id.refresh);
      if (this.progressWhenReady) {
        updateRefreshMenu();
      }
    }
    else
    {
      this.refreshItem = null;
      paramMenu.removeItem(com.syrania.operamusicradio.R.id.refresh);
    }
    // Delegates to the superclass overload that takes the inflater along with the menu.
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, true);
  }
  
  /**
   * Menu commands: handled=false passes the item on to super.onOptionsItemSelected. The shuffle
   * items change the mode yet leave handled false, and the repeat items count as handled only when
   * a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean handled = false;
    
    Intent localIntent = null;
    switch (paramMenuItem.getItemId())
    {
    case com.syrania.operamusicradio.R.id.shuffle_mode_off: 
      setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case com.syrania.operamusicradio.R.id.shuffle_mode_on: 
      setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case com.syrania.operamusicradio.R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true; break;
      }
      handled = false;
      
      break;
    case com.syrania.operamusicradio.R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true; break;
      }
      handled = false;
      
      break;
    case com.syrania.operamusicradio.R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true; break;
      }
      handled = false;
      
      break;
    // Builds share text from the service first. For example, now-playing "Aria" with a shareable
    // item gives listening_to("Aria") + " " + uri. Without a service track it uses the current
    // playlist item, and the station name is the last fallback.
    case com.syrania.operamusicradio.R.id.share: 
    {
      String shareText = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        // The "no track" text is excluded, so it is never shared as if it were a title.
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(com.syrania.operamusicradio.R.string.no_track)))) {
          shareText = getString(com.syrania.operamusicradio.R.string.listening_to, new Object[] { nowPlaying });
        }
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isShareable()))
        {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        AudioItem localAudioItem = this.playlist.getCurrentItem();
        shareText = buildNowPlayingText(localAudioItem);
      }
      if (shareText.length() == 0)
      {
        String stationName = StationNames.getName(this, this.stationIndex);
        shareText = getString(com.syrania.operamusicradio.R.string.listening_to, new Object[] { stationName });
      }
      localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(localIntent);
      
      handled = true;
      
      break;
    }
    case com.syrania.operamusicradio.R.id.goto_current_track: 
      Toast.makeText(this, com.syrania.operamusicradio.R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // Saves the scroll position and state, then forces a fresh expand through the manager service,
    // which also starts the spinner.
    case com.syrania.operamusicradio.R.id.refresh: 
      savePlaybackState();
      
      expandPlaylist();
      
      getEventName();
      getActivityTitleForAnalytics();
      
      Analytics.trackEvent("Radio", "Refresh", "Radio249838");
      
      Analytics.logEvent("Radio", "Refresh", null);
      
      handled = true;
      
      break;
    case com.syrania.operamusicradio.R.id.stop: 
      if (this.audioService != null)
      {
        localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(paramMenuItem)) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  /**
   * Order matters here: views are set up first, then saved fields are restored, and only then is
   * the playlist path chosen, because that choice depends on the restored dialog state.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(com.syrania.operamusicradio.R.string.Radio249838_activity_title);
    
    ViewStub localViewStub = (ViewStub)findViewById(com.syrania.operamusicradio.R.id.music_controls);
    if (localViewStub != null)
    {
      // With an inflated id of NO_ID, the inflated radio_controls root keeps the id from its own
      // layout.
      localViewStub.setLayoutResource(com.syrania.operamusicradio.R.layout.radio_controls);
      localViewStub.setInflatedId(View.NO_ID);
      View localView = localViewStub.inflate();
      if (localView == null) {
        localViewStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(com.syrania.operamusicradio.R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(com.syrania.operamusicradio.R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(com.syrania.operamusicradio.R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    this.recycler = ((RecyclerView)findViewById(com.syrania.operamusicradio.R.id.recycler));
    this.recycler.setHasFixedSize(true);
    
    this.layoutManager = new LinearLayoutManager(this);
    this.recycler.setLayoutManager(this.layoutManager);
    // Only a value still at -1 is replaced with the default station.
    if (this.stationIndex == -1) {
      this.stationIndex = StationNames.getDefaultId(this);
    }
    boolean trackInfoOpen = false;
    // Restores the saved fields. A saved in-flight item (GettingTrackInfo) also counts as an open
    // info dialog, which changes the max age chosen below.
    if (paramBundle != null)
    {
      trackInfoOpen = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoOpen;
      
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      
      this.trackInfoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.trackInfoItem != null) {
        trackInfoOpen = true;
      }
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      
      this.needRefresh = paramBundle.getBoolean("NeedRefreshAction");
      
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    // An absent extra leaves autoPlayTrack at -1.
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // If the manager is not already loading, an expandable playlist is loaded with a max age of
    // 86,400,000 ms (24 hours), or 0 when an info dialog is being restored. A non-expandable
    // playlist is built in memory from the resource arrays and shown at once.
    if (!Radio249838_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, com.syrania.operamusicradio.R.array.Radio249838_track_types, com.syrania.operamusicradio.R.array.Radio249838_track_files);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        long l = (!this.showingTrackInfo) && (!trackInfoOpen) ? 86400000L : 0L;
        loadPlaylist(l);
      }
      else
      {
        Playlist.PlaylistExpander localPlaylistExpander1 = new Playlist.PlaylistExpander(this);
        localPlaylistExpander1.folder = "Radio249838/radio_playlist_889780_740234_249838";
        
        Playlist.PlaylistExpander localPlaylistExpander2 = localPlaylistExpander1.withResources(this, com.syrania.operamusicradio.R.array.Radio249838_track_files, com.syrania.operamusicradio.R.array.Radio249838_track_titles, com.syrania.operamusicradio.R.array.Radio249838_track_descriptions, com.syrania.operamusicradio.R.array.Radio249838_track_types);
        
        localPlaylistExpander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
        
        localPlaylistExpander2.shuffleMode = getPlayMode();
        
        localPlaylistExpander2.repeatMode = Playlist.RepeatMode.OFF;
        
        localPlaylistExpander2.playlistId = getClass().getName();
        
        this.playlist = localPlaylistExpander2.build();
        
        refreshPlaylistAdapter();
      }
    }
    else
    {
      // While a load is already running, the flags are recomputed only on a fresh start; after
      // recreation the restored values stand. If the manager is expanding, the spinner is shown.
      if (paramBundle == null) {
        this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, com.syrania.operamusicradio.R.array.Radio249838_track_types, com.syrania.operamusicradio.R.array.Radio249838_track_files));
      }
      if (Radio249838_PlaylistManager.isExpanding(this)) {
        updateRefreshMenu();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout localLinearLayout = (LinearLayout)findViewById(com.syrania.operamusicradio.R.id.contentAdLayout);
    
    AdManager.loadContentAd(this, localLinearLayout);
    
    // Records the current rotation of the default display.
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      this.displayRotation = localDisplay.getRotation();
    }
    // Passing -1 makes applyThemeColors resolve the colours from the toolbar theme.
    applyThemeColors(-1);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(com.syrania.operamusicradio.R.id.contentAdLayout));
  }
  
  /**
   * Binds AudioService with flag 1 (BIND_AUTO_CREATE) unless it is bound or a bind is pending. It
   * then registers three local receivers, each only if currently null, so every registration
   * matches the unregister in onStop.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      
      Intent localIntent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
      
      localIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
      
      bindService(localIntent, this.playerConnection, 1);
    }
    IntentFilter localIntentFilter;
    if (this.audioReceiver == null)
    {
      // Playback broadcasts handled by AudioServiceReceiver; TRACK_CHANGED is received but causes
      // no change there.
      localIntentFilter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
      
      localIntentFilter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      
      localIntentFilter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
      
      localIntentFilter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
      
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, localIntentFilter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
      
      localIntentFilter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
      
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter);
      }
    }
    if (this.playlistReceiver == null)
    {
      // Playlist-manager results for this screen's action prefix, handled by
      // PlaylistManagerReceiver.
      localIntentFilter = new IntentFilter("com.syrania.operamusicradio.Radio249838.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      localIntentFilter.addAction("com.syrania.operamusicradio.Radio249838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      
      localIntentFilter.addAction("com.syrania.operamusicradio.Radio249838.PlaylistManager.broadcast.PLAYLIST_SAVED");
      
      localIntentFilter.addAction("com.syrania.operamusicradio.Radio249838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      
      localIntentFilter.addAction("com.syrania.operamusicradio.Radio249838.PlaylistManager.broadcast.ERROR");
      
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter);
      }
    }
    updatePlaybackViews();
  }
  
  /**
   * Mirrors onStart. It saves an expandable playlist unless the manager is busy saving or
   * expanding, cancels the cache task, unbinds and unregisters everything. Dropping titleView and
   * progressBar makes later updates look them up again, and updatePlaybackViews re-reads the title
   * when titleView is null.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Radio249838_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.progressBar = null;
    stopRefreshSpinner();
  }
  
  /**
   * Cancels any running info fetch and drops the service and item references before the superclass
   * tears down.
   */
  @Override
  protected void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Saves the list position and playback state on every pause, so refreshPlaylistAdapter can
   * scroll back after a return or recreation.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    this.configChanging = false;
  }
  
  /**
   * Writes the same keys that onCreate reads. The scroll offset is taken from the live ScrollView
   * only while the info dialog is showing; otherwise the key is absent and restore falls back to
   * 0.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.trackInfoItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    View localView;
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      localView = this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    
    paramBundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    
    paramBundle.putBoolean("NeedRefreshAction", this.needRefresh);
    
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    
    paramBundle.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  /**
   * Marks that a configuration change is in progress before returning the superclass's retained
   * object.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  /**
   * A first colour of -1 leaves the controls background unchanged; the second colour goes to
   * applyThemeColors, where -1 again means resolve from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    if (paramInt1 != -1)
    {
      this.toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(com.syrania.operamusicradio.R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(paramInt2);
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(com.syrania.operamusicradio.R.string.Radio249838_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(com.syrania.operamusicradio.R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return compatHelper.isReachable(this, "material");
  }
  
  /**
   * On a return to an expandable playlist, the manager's status decides what to do: EXPANDED
   * triggers a re-expand, SAVED triggers a reload with the 24-hour max age, and any other status
   * does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      
      PlaylistStatus localPlaylistStatus = Radio249838_PlaylistManager.getStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // Request code 50 comes back from the write-settings screen. If writing is now allowed, the
    // pending ringtone action resumes and may still ask for storage permission; otherwise the
    // pending request is discarded.
    if (paramInt1 == 50) {
      if (canWriteSettings())
      {
        if ((this.permissionType != -1) && (this.permissionItemIndex != -1)) {
          setRingtoneWithPermission(this.permissionType, this.permissionItemIndex);
        }
      }
      else
      {
        this.permissionType = -1;
        this.permissionItemIndex = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  /**
   * The request code is the pending type (1, 2 or 3), and a first result of 0 means
   * PERMISSION_GRANTED. The pending markers are cleared after every outcome, including the default
   * branch.
   */
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setRingtone(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setRingtone(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setRingtone(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    this.permissionType = -1;
    this.permissionItemIndex = -1;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  /**
   * Refreshes the controls only while the service is playing this playlist. The title is re-read
   * only when titleView is null, which playTrack and onStop use to force it; the once-a-second
   * poll starts if playback is running.
   */
  private void updatePlaybackViews()
  {
    if ((this.audioService != null) && (isPlayingThisPlaylist()))
    {
      String text;
      if (this.audioService.hasTrack())
      {
        if (this.titleView == null)
        {
          text = this.audioService.getNowPlayingText();
          setTrackTitle(text);
        }
        int i = this.audioService.getPosition();
        if (i != -1) {
          text = TimeFormatter.format(i);
        } else {
          text = "0:00";
        }
        setTimeText(text);
        if ((this.audioService.isPlaying()) && (this.timeView != null)) {
          this.timeView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      boolean playing = this.audioService.isPlaying();
      updatePlayPauseButtons(playing);
    }
  }
  
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    // The pause button appears only when playing and the service is on this playlist; the two
    // buttons always show opposite visibility.
    boolean showPause = (paramBoolean) && (isPlayingThisPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(com.syrania.operamusicradio.R.id.play));
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(com.syrania.operamusicradio.R.id.pause));
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private void setTrackTitle(String paramString)
  {
    // statusText keeps the last title so onSaveInstanceState can carry it across recreation.
    this.statusText = paramString;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(com.syrania.operamusicradio.R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(paramString);
    }
  }
  
  private void setTimeText(String paramString)
  {
    if (this.timeView == null) {
      this.timeView = ((TextView)findViewById(com.syrania.operamusicradio.R.id.time_current));
    }
    if (this.timeView != null) {
      this.timeView.setText(paramString);
    }
  }
  
  private boolean isPlayingThisPlaylist()
  {
    // False whenever the service, the playlist, or a playlist match is missing; most
    // service-driven UI updates depend on this check.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }
  
  private void startBlinking()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }
  
  /**
   * Forces the time back to visible so it does not stay hidden mid-blink; it does nothing while
   * timeView has not been looked up.
   */
  private void stopBlinking()
  {
    if ((this.blinkTimer != null) && (this.timeView != null))
    {
      this.blinkTimer.stop();
      this.timeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Zeroes the seek bar, looking it up on first use, and shows "0:00".
   */
  private void resetProgress()
  {
    if (this.progressBar == null) {
      this.progressBar = ((SeekBar)findViewById(com.syrania.operamusicradio.R.id.seekbar));
    }
    if (this.progressBar != null) {
      this.progressBar.setProgress(0);
    }
    setTimeText("0:00");
  }
  
  // Fixed feature switches of this generated screen; their results are not used everywhere they are called.
  private static boolean isSeekingEnabled()
  {
    return false;
  }
  
  private static boolean isTimeDisplayEnabled()
  {
    return true;
  }
  
  private static boolean isNowPlayingEnabled()
  {
    return true;
  }
  
  private static boolean isCachingEnabled()
  {
    return false;
  }
  
  /**
   * Supplies the layout to the superclass's content-view hook.
   */
  @Override
  protected void setContentView()
  {
    setContentView(com.syrania.operamusicradio.R.layout.audio_main);
  }
  
  /**
   * Dialog 2 shows track info, and clearing showingTrackInfo on OK or cancel keeps it from being
   * reopened after recreation. Dialog 3 is an indeterminate progress dialog; cancelling it stops
   * the fetch and removes the dialog, so the next showDialog(3) builds it again.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(com.syrania.operamusicradio.R.layout.audio_track_info, null);
      
      return new AlertDialog.Builder(this).setTitle(com.syrania.operamusicradio.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          Radio249838.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          Radio249838.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      
      localProgressDialog.setMessage(getString(com.syrania.operamusicradio.R.string.getting_track_info));
      
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          if (Radio249838.this.trackInfoTask != null)
          {
            Radio249838.this.trackInfoTask.cancel(true);
            Radio249838.this.trackInfoTask = null;
            Radio249838.this.trackInfoItem = null;
            Radio249838.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default: 
      return super.onCreateDialog(paramInt);
    }
  }
  
  /**
   * Refills a managed dialog each time it is shown. For id 2, every optional section (artist,
   * album, year, stats, description) is hidden with GONE when its text is empty. For id 3, the
   * fetch for trackInfoItem is started.
   */
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.title_text);
        if (localTextView1 != null) {
          localTextView1.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(com.syrania.operamusicradio.R.string.track_has_no_title));
        }
        View localView1 = this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.artist_heading);
        
        View localView2 = this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.artist_line);
        
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(View.VISIBLE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.VISIBLE);
          }
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackInfoArtist);
            localTextView2.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(View.GONE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.GONE);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(View.GONE);
          }
        }
        localView1 = this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.album_heading);
        
        localView2 = this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.album_line);
        
        localTextView2 = (TextView)this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(View.VISIBLE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.VISIBLE);
          }
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackInfoAlbum);
            localTextView2.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(View.GONE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.GONE);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(View.GONE);
          }
        }
        localView1 = this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.year_heading);
        
        localView2 = this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.year_line);
        
        localTextView2 = (TextView)this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(View.VISIBLE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.VISIBLE);
          }
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackInfoYear);
            localTextView2.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(View.GONE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.GONE);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(View.GONE);
          }
        }
        localView1 = this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.shoutcast_heading);
        
        localView2 = this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.shoutcast_line);
        
        localTextView2 = (TextView)this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(View.VISIBLE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.VISIBLE);
          }
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackInfoShoutcast);
            localTextView2.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(View.GONE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.GONE);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(View.GONE);
          }
        }
        localView1 = this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.description_heading);
        
        localView2 = this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.description_line);
        
        localTextView2 = (TextView)this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(View.VISIBLE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.VISIBLE);
          }
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackInfoDescription);
            localTextView2.setVisibility(View.VISIBLE);
            
            // The scroll is posted because the new text has not been laid out yet; scrolling
            // immediately would be clamped to the old height.
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(com.syrania.operamusicradio.R.id.scrollview);
            if (localScrollView != null) {
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Radio249838.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(View.GONE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.GONE);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (paramInt == 3)
    {
      // Picks a fetch by item type. Live items get a StreamInfoTask unless their uri equals
      // lastBadHtml, in which case empty stats are shown directly. Asset items get an
      // AssetInfoTask and other items a RemoteInfoTask. A null item posts an error closure and
      // logs the failure.
      AudioItem localAudioItem = this.trackInfoItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLive())
        {
          if (isNewHtml(localAudioItem.uri))
          {
            this.trackInfoItem = localAudioItem;
            Radio249838Closure15 localClosure15 = new Radio249838Closure15(this, localAudioItem);
            StreamInfoTask localStreamInfoTask = new StreamInfoTask(localClosure15);
            this.trackInfoTask = localStreamInfoTask;
            localStreamInfoTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, ListenerStats.empty());
          return;
        }
        this.trackInfoItem = localAudioItem;
        Radio249838Closure16 localClosure16 = new Radio249838Closure16(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localClosure16);
          this.trackInfoTask = localAssetInfoTask;
          try
          {
            String fileName = localAudioItem.uri;
            
            String folder = this.playlist.folder;
            // Asset path: folder "f" with uri "a.mp3" gives "f/a.mp3"; a null or empty folder uses
            // "a.mp3" alone.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Radio249838Closure17(this, localAudioItem));
            }
            return;
          }
        }
        RemoteInfoTask localRemoteInfoTask = new RemoteInfoTask(localClosure16);
        this.trackInfoTask = localRemoteInfoTask;
        localRemoteInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      if (this.handler != null) {
        this.handler.post(new Radio249838Closure18(this));
      }
      Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }
  
  /**
   * Static entry points that take the activity as an argument, so code elsewhere in the package
   * can reach the private showTrackInfo and reset the info fields; the resetting helpers return
   * the value they stored.
   */
  static void showTrackInfo(Radio249838 paramRadio249838, AudioItem paramAudioItem, ListenerStats paramListenerStats)
  {
    paramRadio249838.showTrackInfo(paramAudioItem, paramListenerStats);
  }
  
  static int resetTrackInfoScroll(Radio249838 radio)
  {
    radio.trackInfoScrollY = 0;
    return 0;
  }
  
  static AudioItem clearPendingItem(Radio249838 radio)
  {
    radio.trackInfoItem = null;
    return null;
  }
  
  static TrackInfoTask clearPendingTask(Radio249838 radio)
  {
    radio.trackInfoTask = null;
    return null;
  }
  
  /**
   * Clears the pending task and item at once. On the handler thread it then swaps the progress
   * dialog for the info dialog with a scroll of 0 and logs whether the uri passed isNewHtml.
   */
  private void showTrackInfo(final AudioItem paramAudioItem, final ListenerStats paramListenerStats)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Radio249838.this.removeDialog(3);
          Radio249838.this.fillTrackInfo(paramAudioItem, paramListenerStats);
          Radio249838.this.trackInfoScrollY = 0;
          Radio249838.this.showingTrackInfo = true;
          Radio249838.this.showDialog(2);
          
          Analytics.logEvent("Radio", "Show Track Info", Radio249838.this.isNewHtml(paramAudioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }
  
  /**
   * With real stats, the title becomes the item title, two line separators and the song title; for
   * example "Station" and "Aria" give "Station", a blank line, then "Aria". The stats text stacks
   * status, listeners, peak, max and bitrate on separate lines. Stats that are null or identical
   * to ListenerStats.empty() produce the bare title and no stats. Artist, album and year are
   * blanked, so those sections hide.
   */
  private void fillTrackInfo(AudioItem paramAudioItem, ListenerStats paramListenerStats)
  {
    String shoutcast;
    if ((paramListenerStats != null) && (paramListenerStats != ListenerStats.empty()))
    {
      String newline = System.getProperty("line.separator");
      this.trackInfoTitle = (paramListenerStats.getSongTitle().length() > 0 ? paramAudioItem.title + newline + newline + paramListenerStats.getSongTitle() : paramAudioItem.title);
      
      shoutcast = getString(paramListenerStats.online != 0 ? com.syrania.operamusicradio.R.string.metadata_status_online : com.syrania.operamusicradio.R.string.metadata_status_offline) + newline + getString(com.syrania.operamusicradio.R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramListenerStats.currentListeners), Integer.valueOf(paramListenerStats.uniqueListeners) }) + newline + getString(com.syrania.operamusicradio.R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramListenerStats.peakListeners) }) + newline + getString(com.syrania.operamusicradio.R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramListenerStats.maxListeners) }) + newline + getString(com.syrania.operamusicradio.R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramListenerStats.bitrate) });
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }
  
  /**
   * A null uri is never "new", so such items take the empty-stats path.
   */
  private boolean isNewHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }
  
  private boolean isCachedFile(String paramString)
  {
    // True only when the cache service is bound and a file exists at the path the service maps the
    // name to.
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.cacheService.getCachePath(paramString)).exists());
  }
  
  /**
   * Composes "title (artist, album, year)", listing only non-empty parts; title "T" with album "B"
   * and year "Y" gives "T (B, Y)". A shareable item appends " " + uri, and a missing title falls
   * back to the uri alone. The result is always wrapped in the listening_to string, even when the
   * description stays empty.
   */
  private String buildNowPlayingText(AudioItem paramAudioItem)
  {
    String description = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      String artistOrUri;
      if ((title != null) && (title.length() > 0))
      {
        artistOrUri = paramAudioItem.artist;String album = paramAudioItem.album;String year = paramAudioItem.year;
        
        boolean hasArtist = (artistOrUri != null) && (artistOrUri.length() > 0);
        
        boolean hasAlbum = (album != null) && (album.length() > 0);
        
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          title = title + " (";
          if (hasArtist)
          {
            title = title + artistOrUri;
            if (hasAlbum) {
              title = title + ", " + album;
            }
            if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            title = title + album;
            if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasYear)
          {
            title = title + year;
          }
          title = title + ")";
        }
        if (paramAudioItem.isShareable())
        {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + paramAudioItem.uri;
        }
        description = title;
      }
      else
      {
        artistOrUri = paramAudioItem.uri;
        if ((artistOrUri != null) && (artistOrUri.length() > 0)) {
          description = paramAudioItem.uri;
        }
      }
    }
    return getString(com.syrania.operamusicradio.R.string.listening_to, new Object[] { description });
  }
  
  /**
   * The local starts as SEQUENTIAL, so the method returns SEQUENTIAL and the branches that read
   * the playlist or the service are not reached.
   */
  private Playlist.ShuffleMode getPlayMode()
  {
    Playlist.ShuffleMode localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (localShuffleMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }
  
  /**
   * Applies the mode to this playlist and to the service's playlist (possibly the same object),
   * then stores its enum name under PLAYLIST_MODE. commit() writes synchronously. Callers that
   * pass a null message, such as the menu items, change the mode silently.
   */
  private void setPlayMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = paramShuffleMode;
    }
    Playlist localPlaylist = null;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    }
    if (localPlaylist != null) {
      localPlaylist.shuffleMode = paramShuffleMode;
    }
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  /**
   * Same pattern as setPlayMode: the service, the playlist and REPEAT_MODE in preferences,
   * followed by an optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = paramRepeatMode;
    }
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }
  
  /**
   * -1 means resolve the text colour from the toolbar theme attribute; if that attribute does not
   * resolve, themeColor keeps its previous value. The tint starts equal to themeColor and is
   * replaced by the theme's accent when available. The play, pause and stop icons get an SRC_IN
   * filter, and the title and time texts get themeColor.
   */
  private void applyThemeColors(int paramInt)
  {
    if (paramInt == -1)
    {
      int i = ThemeUtils.resolveAttr(this, com.syrania.operamusicradio.R.attr.toolbar_theme);
      if (i != 0)
      {
        paramInt = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, i));
        this.themeColor = paramInt;
      }
    }
    else
    {
      this.themeColor = paramInt;
    }
    this.themeTintColor = this.themeColor;
    
    int j = ThemeUtils.resolveAttr(this, com.syrania.operamusicradio.R.attr.toolbar_theme);
    if (j != 0) {
      this.themeTintColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, j), this.themeColor);
    }
    ImageView localImageView1 = (ImageView)findViewById(com.syrania.operamusicradio.R.id.play);
    if (localImageView1 != null) {
      localImageView1.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView2 = (ImageView)findViewById(com.syrania.operamusicradio.R.id.pause);
    if (localImageView2 != null) {
      localImageView2.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView1 = (TextView)findViewById(com.syrania.operamusicradio.R.id.track_title);
    if (localTextView1 != null) {
      localTextView1.setTextColor(this.themeColor);
    }
    TextView localTextView2 = (TextView)findViewById(com.syrania.operamusicradio.R.id.time_current);
    if (localTextView2 != null) {
      localTextView2.setTextColor(this.themeColor);
    }
    ImageView localImageView3 = (ImageView)findViewById(com.syrania.operamusicradio.R.id.stop);
    if (localImageView3 != null) {
      localImageView3.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      // -1 (nothing fully visible) is stored as 0, so the restored scroll target is always a valid
      // position.
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1) {
        i = 0;
      }
      // Uses this activity's own private preferences file, which refreshPlaylistAdapter reads back
      // under "listIndex".
      SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playbackState.name());
            
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }
  
  /**
   * Asks the manager to load the saved playlist JSON, passing the caller's max age in
   * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.syrania.operamusicradio.Radio249838.PlaylistManager.action.LOAD", null, this, Radio249838_PlaylistManager.class);
    
    localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249838_playlist.json");
    
    localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    
    startService(localIntent);
  }
  
  /**
   * The playlist is handed over through the manager's static slot before the SAVE command is sent.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.syrania.operamusicradio.Radio249838.PlaylistManager.action.SAVE", null, this, Radio249838_PlaylistManager.class);
    
    localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249838_playlist.json");
    
    Radio249838_PlaylistManager.setLoadedPlaylist(this.playlist);
    
    startService(localIntent);
  }
  
  /**
   * Seeds the manager with an empty-resource builder result and passes the four resource-array ids
   * in the intent, along with a request to save after expanding. The spinner starts right away;
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.syrania.operamusicradio.Radio249838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249838_PlaylistManager.class);
    
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.folder = "Radio249838/radio_playlist_889780_740234_249838";
    
    localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    
    localPlaylistExpander.shuffleMode = getPlayMode();
    
    localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
    
    localPlaylistExpander.playlistId = getClass().getName();
    
    Radio249838_PlaylistManager.setLoadedPlaylist(localPlaylistExpander.build());
    
    localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", com.syrania.operamusicradio.R.array.Radio249838_track_files);
    
    localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", com.syrania.operamusicradio.R.array.Radio249838_track_titles);
    
    localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.syrania.operamusicradio.R.array.Radio249838_track_descriptions);
    
    localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.syrania.operamusicradio.R.array.Radio249838_track_types);
    
    localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249838_playlist.json");
    
    localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);startService(localIntent);
    updateRefreshMenu();
  }
  
  /**
   * Hands a newly loaded playlist to the service while keeping its position. If the service's list
   * differs from this.playlist but matches the new one, its current item is found in the new list
   * by identity, then by uri. For example, the service on index 3 with uri U, and U at index 5 in
   * the new list, gives a new index of 5. A non-matching service list aborts the hand-over.
   */
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.prepare();
        if (!localPlaylist.isEqualTo((Object)this.playlist))
        {
          if (!localPlaylist.matches(paramPlaylist)) {
            return;
          }
          int i = localPlaylist.getCurrentIndex();
          // The service's own index is kept when it is valid and still points at the item being
          // played; otherwise the item is searched for.
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1) {
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
              }
            }
            else
            {
              i = -1;
            }
          }
          if (paramPlaylist.isValidIndex(i)) {
            paramPlaylist.setCurrentIndex(i);
          }
        }
        // The playback state is copied, so the list shows the same playing or paused state as the
        // service.
        paramPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.playerType = 3;
    }
  }
  
  private void stopRefreshSpinner()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.setActionView(this.refreshItem, (View) null);
    }
    this.progressWhenReady = false;
  }
  
  /**
   * Shows the spinner if the menu item exists; otherwise it sets progressWhenReady so
   * onCreateOptionsMenu starts the spinner later.
   */
  private void updateRefreshMenu()
  {
    boolean startWhenReady = true;
    if (this.refreshItem != null)
    {
      MenuItemCompat.setActionView(this.refreshItem, com.syrania.operamusicradio.R.layout.refresh_progress);
      startWhenReady = false;
    }
    this.progressWhenReady = startWhenReady;
  }
  
  /**
   * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to the
   * saved list position. A pending auto-play runs only when the service is stopped, or paused on a
   * different playlist, so playback of this list is never interrupted.
   */
  private void refreshPlaylistAdapter()
  {
    if (this.recycler == null) {
      return;
    }
    if (this.recycler.getAdapter() == null)
    {
      this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.syrania.operamusicradio.R.layout.audio_list_row_radio249838));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recycler.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(i);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      boolean samePlaylist;
      if (this.autoPlayTrack >= 0)
      {
        samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        // The explicit track request is consumed even when playback was not started.
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending) {
          return;
        }
        samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }
  
  /**
   * Sets the index locally, then starts playback through the service with that index. The row's
   * item must exist in the adapter and the service must be present. Clearing titleView makes
   * updatePlaybackViews re-read the now-playing text. If not yet bound, it binds with the same
   * intent and the connection callback refreshes the views.
   */
  private void playTrack(int paramInt)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(paramInt);
    }
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recycler.getAdapter();
    AudioItem localAudioItem = null;
    if (localPlaylistAdapter != null) {
      localAudioItem = localPlaylistAdapter.getItem(paramInt);
    }
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      
      localIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      this.titleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(localIntent, this.playerConnection, 1);
        return;
      }
      updatePlaybackViews();
    }
  }
  
  /**
   * Second stage of a ringtone request: external-storage write permission. A rationale dialog
   * precedes the system request when the platform asks for one. Button -1 (positive) requests with
   * the type as the request code, and -2 or cancel discards the request. If already granted, the
   * type maps to its RingtoneManager constant and the pending markers are cleared.
   */
  private void setRingtoneWithPermission(int paramInt1, int paramInt2)
  {
    this.permissionType = paramInt1;
    this.permissionItemIndex = paramInt2;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(com.syrania.operamusicradio.R.string.file_save_permission_request);
        
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            switch (paramAnonymousInt)
            {
            case -1: 
              ActivityCompat.requestPermissions(Radio249838.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio249838.this.permissionType);
              
              break;
            case -2: 
            default: 
              Radio249838.this.permissionType = -1;
              Radio249838.this.permissionItemIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Radio249838.this.permissionType = -1;
            Radio249838.this.permissionItemIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    }
    else
    {
      switch (paramInt1)
      {
      case 1: 
        setRingtone(paramInt2, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setRingtone(paramInt2, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setRingtone(paramInt2, RingtoneManager.TYPE_ALARM);
        break;
      default: 
        break;
      }
      this.permissionType = -1;
      this.permissionItemIndex = -1;
    }
  }
  
  /**
   * First stage on API 23+: the confirm button (-1) opens the system write-settings screen for
   * this package with request code 50, and any other choice clears the pending request.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    this.permissionType = paramInt1;
    this.permissionItemIndex = paramInt2;
    
    String message = getString(com.syrania.operamusicradio.R.string.write_settings_permission_request);
    
    showConfirmDialog(message, new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
        {
        case -1: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          
          localIntent.setData(Uri.parse("package:com.syrania.operamusicradio"));
          
          Radio249838.this.startActivityForResult(localIntent, 50);
          
          break;
        case -2: 
        default: 
          Radio249838.this.permissionType = -1;
          Radio249838.this.permissionItemIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        Radio249838.this.permissionType = -1;
        Radio249838.this.permissionItemIndex = -1;
      }
    });
  }
  
  private boolean canWriteSettings()
  {
    // Below API 23 no write-settings grant exists, so writing is treated as allowed.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    // The same click listener serves both buttons; the which argument (-1 for OK, -2 for cancel)
    // tells them apart.
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * Starts SetRingtoneService with the item, its folder and the type. External storage must report
   * "mounted", live streams are refused with a toast, and type 1 (TYPE_RINGTONE) also requires
   * telephony. Each failure gets its own toast.
   */
  private void setRingtone(int paramInt1, int paramInt2)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem = null;
        if (this.playlist.isValidIndex(paramInt1)) {
          localAudioItem = this.playlist.getItem(paramInt1);
        }
        if (localAudioItem != null) {
          if (localAudioItem.type.isLive())
          {
            Toast.makeText(this, getString(com.syrania.operamusicradio.R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
          }
          else if ((hasPhoneService()) || (paramInt2 != 1))
          {
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            
            localIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            
            localIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            
            localIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", paramInt2);
            startService(localIntent);
          }
          else
          {
            Toast.makeText(this, com.syrania.operamusicradio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, com.syrania.operamusicradio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, com.syrania.operamusicradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(com.syrania.operamusicradio.R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
    }
  }
  
  private boolean hasPhoneService()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
    // denies it.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
   * for anything else; every caller passes one of these three constants.
   */
  private String getRingtoneTypeName(int paramInt)
  {
    int i;
    switch (paramInt)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      i = com.syrania.operamusicradio.R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      i = com.syrania.operamusicradio.R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM: 
      i = com.syrania.operamusicradio.R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return getString(i);
  }
  
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }
  
  private SharedPreferences getPrefs()
  {
    // A named preferences file holding the shuffle and repeat modes, separate from the
    // per-activity file used by savePlaybackState.
    return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      Radio249838.isCachingEnabled();
    }
  }
  
  /**
   * Applies manager results. LOADED and EXPANDED adopt the manager's playlist, force repeat OFF
   * and the getPlayMode shuffle, reconcile it with the service and redraw the list. NOT_LOADED
   * falls back to expanding. SAVED is ignored, and an ERROR status of ERROR_EXPANDING stops the
   * spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      boolean serviceHasSamePlaylist = false;
      if ("com.syrania.operamusicradio.Radio249838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Evaluated before this.playlist is replaced, so the comparison is against the old list: a
        // service with no playlist or the same one receives the new object below.
        if ((Radio249838.this.audioService != null) && ((Radio249838.this.audioService.getPlaylist() == null) || (Radio249838.this.audioService.getPlaylist().matches(Radio249838.this.playlist)))) {
          serviceHasSamePlaylist = true;
        }
        Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
        
        Playlist.ShuffleMode localShuffleMode = Radio249838.this.getPlayMode();
        
        Playlist localPlaylist = Radio249838_PlaylistManager.getLoadedPlaylist();
        if (localPlaylist != null)
        {
          Radio249838.this.playlist = localPlaylist;
          
          Radio249838.this.playlist.repeatMode = localRepeatMode;
          Radio249838.this.playlist.shuffleMode = localShuffleMode;
          Radio249838.this.syncServicePlaylist(Radio249838.this.playlist);
          Radio249838.this.refreshPlaylistAdapter();
          // A freshly loaded list is written back at once, unlike the expanded branch, where the
          // manager was already told to save.
          Radio249838.this.savePlaylist();
          if (serviceHasSamePlaylist)
          {
            Radio249838.this.audioService.setPlaylist(Radio249838.this.playlist);
            Radio249838.this.audioService.playerType = 3;
          }
          Radio249838.isSeekingEnabled();
          Radio249838.isTimeDisplayEnabled();
          Radio249838.this.updatePlaybackViews();
          if ((Radio249838.this.audioService != null) && (Radio249838.this.isPlayingThisPlaylist()) && (Radio249838.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            Radio249838.this.startBlinking();
          }
          Radio249838.isCachingEnabled();
        }
        return;
      }
      if ("com.syrania.operamusicradio.Radio249838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio249838.this.expandPlaylist();
        return;
      }
      if ("com.syrania.operamusicradio.Radio249838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Radio249838.this.audioService != null) && ((Radio249838.this.audioService.getPlaylist() == null) || (Radio249838.this.audioService.getPlaylist().matches(Radio249838.this.playlist)))) {
          serviceHasSamePlaylist = true;
        }
        Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
        
        Playlist.ShuffleMode localShuffleMode = Radio249838.this.getPlayMode();
        
        Playlist localPlaylist = Radio249838_PlaylistManager.getLoadedPlaylist();
        if (localPlaylist != null)
        {
          Radio249838.this.playlist = localPlaylist;
          
          Radio249838.this.playlist.repeatMode = localRepeatMode;
          Radio249838.this.playlist.shuffleMode = localShuffleMode;
          Radio249838.this.syncServicePlaylist(Radio249838.this.playlist);
          Radio249838.this.refreshPlaylistAdapter();
          if (serviceHasSamePlaylist)
          {
            Radio249838.this.audioService.setPlaylist(Radio249838.this.playlist);
            Radio249838.this.audioService.playerType = 3;
          }
          Radio249838.isCachingEnabled();
        }
        Radio249838.this.stopRefreshSpinner();
        return;
      }
      if ((!"com.syrania.operamusicradio.Radio249838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.syrania.operamusicradio.Radio249838.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = paramIntent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(statusName);
          switch (localPlaylistStatus)
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Radio249838.this.stopRefreshSpinner();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    /**
     * Distinguishes the success and error actions of SetRingtoneService, but neither branch
     * changes the UI.
     */
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Reconciles cache entries with storage and playback on a background thread. A marked entry is
   * unmarked when storage is unavailable or its file is gone. A DOWNLOADED entry is marked if its
   * file exists, else reset to NONE. QUEUED entries download when online, and PLAYING or STREAMING
   * entries that are not the current track become STOPPED. Each loop checks isCancelled per item.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio249838 host;
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = this.host.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (this.host.cacheService != null))
      {
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean online = NetworkState.isOnline();
        if (this.host.audioService != null)
        {
          boolean playingThisPlaylist = this.host.playlist.matches(this.host.audioService.getPlaylist());
          // When the service is on another playlist, AudioItem.empty() is used, so no row counts
          // as the current one.
          AudioItem localAudioItem1 = playingThisPlaylist ? this.host.audioService.getCurrentItem() : AudioItem.empty();
          int j = this.host.playlist.size();
          changed = false;
          for (int k = 0; (k < j) && (!isCancelled()); k++)
          {
            AudioItem localAudioItem2 = this.host.playlist.getItem(k);
            if (localAudioItem2 != null)
            {
              String uri = localAudioItem2.uri;
              boolean isCurrent = localAudioItem2.isSameAs(localAudioItem1);
              if (this.host.cacheService.isReady(uri))
              {
                CacheItem localCacheItem = this.host.cacheService.getCacheItem(uri);
                if (localCacheItem.marked)
                {
                  if (!((storageAvailable) && (this.host.isCachedFile(localCacheItem.fileName))))
                  {
                    this.host.cacheService.setMarked(uri, false);
                    changed = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((storageAvailable) && (this.host.isCachedFile(localCacheItem.fileName))) {
                    this.host.cacheService.setMarked(uri, true);
                  } else {
                    this.host.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState localCacheState = localCacheItem.state;
                if ((online) && (localCacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLive())) {
                    this.host.cacheService.download(localAudioItem2.uri);
                  }
                }
                else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!playingThisPlaylist) || (!isCurrent)))
                {
                  this.host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's cache state follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; in any other state nothing is written for it.
              if ((playingThisPlaylist) && (isCurrent))
              {
                AudioCacheService localAudioCacheService;
                CacheItem.CacheState localCacheState2;
                if (this.host.audioService.isPlaying())
                {
                  if (this.host.audioService.isStreaming())
                  {
                    localAudioCacheService = this.host.cacheService;
                    localCacheState2 = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    localAudioCacheService = this.host.cacheService;
                    localCacheState2 = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.host.audioService.isPaused()) {
                    continue;
                  }
                  localAudioCacheService = this.host.cacheService;
                  localCacheState2 = CacheItem.CacheState.PAUSED;
                }
                localAudioCacheService.setStatus(uri, localCacheState2);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service, only the storage half of the reconciliation runs; there are no
          // queue or playback transitions.
          int i = this.host.playlist.size();
          changed = false;
          for (int m = 0; (m < i) && (!isCancelled()); m++)
          {
            AudioItem localAudioItem3 = this.host.playlist.getItem(m);
            if (localAudioItem3 != null)
            {
              String uri = localAudioItem3.uri;
              if (this.host.cacheService.isReady(uri))
              {
                CacheItem localCacheItem2 = this.host.cacheService.getCacheItem(uri);
                if (localCacheItem2.marked)
                {
                  if ((storageAvailable) && (this.host.isCachedFile(localCacheItem2.fileName))) {
                    continue;
                  }
                  this.host.cacheService.setMarked(uri, false);
                }
                else
                {
                  if (localCacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (this.host.isCachedFile(localCacheItem2.fileName))) {
                    this.host.cacheService.setMarked(uri, true);
                  } else {
                    this.host.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.host.playlist != null)
      {
        AudioCacheService localAudioCacheService2 = this.host.cacheService;
      }
      // Reports whether any entry changed, so onPostExecute redraws the list only when needed and
      // never after cancellation.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (this.host.recycler != null))
      {
        RecyclerView.Adapter localAdapter = this.host.recycler.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Applies playback broadcasts, and only while the service is playing this playlist, so a
   * different screen's playback cannot change these controls. After any STATE_CHANGED the list is
   * redrawn so the row highlight follows the state.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!Radio249838.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = paramIntent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
        
        paramIntent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
        // Preparing shows the new title and the pause button, stops any blink and zeroes the
        // progress before audio starts.
        case Preparing: 
          if (Radio249838.this.audioService != null) {
            Radio249838.this.setTrackTitle(Radio249838.this.audioService.getNowPlayingText());
          }
          Radio249838.this.updatePlayPauseButtons(true);
          Radio249838.this.stopBlinking();
          if (Radio249838.this.progressBar != null) {
            Radio249838.this.progressBar.setProgress(0);
          }
          Radio249838.this.setTimeText("0:00");
          break;
        // Stopped resets the progress and shows play. The title is cleared unless it already shows
        // the "no track" text, which is kept.
        case Stopped: 
          Radio249838.this.resetProgress();
          Radio249838.this.updatePlayPauseButtons(false);
          Radio249838.this.stopBlinking();
          if ((Radio249838.this.statusText != null) && (!Radio249838.this.statusText.equals(Radio249838.this.getString(com.syrania.operamusicradio.R.string.no_track)))) {
            Radio249838.this.setTrackTitle("");
          }
          break;
        // Playing calls updatePlaybackViews, which restarts the once-a-second position poll.
        case Playing: 
          Radio249838.isSeekingEnabled();
          Radio249838.isTimeDisplayEnabled();
          Radio249838.this.updatePlaybackViews();
          Radio249838.this.updatePlayPauseButtons(true);
          Radio249838.this.stopBlinking();
          break;
        case Paused: 
          Radio249838.this.updatePlayPauseButtons(false);
          Radio249838.this.startBlinking();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter localAdapter = Radio249838.this.recycler.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      String text;
      // The position comes from the SEEK_POSITION extra, defaulting to 0; the seek bar moves only
      // when it has been looked up.
      if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Radio249838.this.progressBar != null)
        {
          int i = paramIntent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
          
          Radio249838.this.progressBar.setProgress(i);
          Radio249838.this.setTimeText(TimeFormatter.format(i));
          return;
        }
        Radio249838.isTimeDisplayEnabled();
        int i = paramIntent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
        Radio249838.this.setTimeText(TimeFormatter.format(i));
        return;
      }
      // An empty or missing text shows "no track". A non-empty text is blanked while the service
      // is stopped, unless the title already reads "no track". For example, "Aria" arriving after
      // a stop, with the title "Aria", sets the title to "".
      if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        Radio249838.isNowPlayingEnabled();
        text = paramIntent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          if ((Radio249838.this.audioService != null) && (Radio249838.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && 
            (Radio249838.this.statusText != null) && (!Radio249838.this.statusText.equals(Radio249838.this.getString(com.syrania.operamusicradio.R.string.no_track)))) {
            text = "";
          }
        }
        else {
          text = Radio249838.this.getString(com.syrania.operamusicradio.R.string.no_track);
        }
        Radio249838.this.setTrackTitle(text);
        return;
      }
      // Only ERROR changes the UI, by showing its message as the title; TRACK_CHANGED falls
      // through with no effect.
      if ((!"com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) && ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)))
      {
        text = paramIntent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
        if (text != null) {
          Radio249838.this.setTrackTitle(text);
        }
      }
    }
  }
}
