/*
 * Plays a list of videos and keeps the rest of the screen in step with the player. start() packs
 * the list and a start index into an intent, and onCreate builds the player, a media session whose
 * controls drive the player, and a listener. It registers the player with
 * PlayerNotificationReceiver and then calls play(). play() rebuilds the media sources for the
 * whole list each time it runs, at first and after every subtitle load, and attaches the subtitle
 * only to the video at subtitleIndex. updateSession pushes the title, playback state and
 * notification after each play/pause change, item change or rebuild. onDestroy removes the
 * notification and registration and releases the session and player.
 */
package com.valretro.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.valretro.player.component.PlayerNotificationReceiver;
import com.valretro.player.component.SubtitleSearchActivity;
import com.valretro.player.component.SubtitleShiftDialog;
import com.valretro.player.dto.VideoPlayListItem;

import base.BaseActivity;

import app.util.ContentUtils;

import core.IdRes;
import core.LayoutRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays a list of videos (content:// or http(s) with request headers) with ExoPlayer, keeps a media
 * session and the PlayerNotificationReceiver notification in step with the player, and opens the
 * subtitle search and shift screens.
 */
public class VideoPlayerActivity extends BaseActivity {

    /**
     * Plays playList from index, each video under its own name. Both callers pass null for title.
     */
    public static void start(Context context, List<VideoPlayListItem> playList, int index, String title) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        // Copied into an ArrayList because an extra must be Serializable and the List interface is
        // not; VideoPlayListItem is Serializable.
        intent.putExtra("playList", new ArrayList<>(playList));
        intent.putExtra("index", index);
        context.startActivity(intent);
    }

    private ExoPlayer player;
    private MediaSessionCompat mediaSession;
    private TextView titleText;

    private List<VideoPlayListItem> playList;
    // The loaded subtitle and the list index it belongs to.
    private Uri subtitleUri;
    /**
     * -1 means no subtitle is loaded, as no list index equals it.
     */
    private int subtitleIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The notification's content intent carries no list: there is nothing to play then.
        playList = (List<VideoPlayListItem>) getIntent().getSerializableExtra("playList");
        if (playList == null) {
            // Returning before setup leaves player null, which onDestroy checks before releasing
            // anything.
            finish();
            return;
        }
        setContentView(LayoutRes.activityPlayer);
        titleText = findViewById(IdRes.videoTitle);
        findViewById(IdRes.subtitleButton).setOnClickListener(v -> searchSubtitle());
        findViewById(IdRes.shiftButton).setOnClickListener(v -> shiftSubtitle());

        player = new ExoPlayer.Builder(this).build();
        StyledPlayerView playerView = findViewById(IdRes.playerView);
        playerView.setPlayer(player);

        mediaSession = new MediaSessionCompat(this, "VideoPlayer");
        // Maps the session's controls, as sent from the notification or media buttons, onto the
        // player.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                player.play();
            }

            @Override
            public void onPause() {
                player.pause();
            }

            @Override
            public void onSkipToNext() {
                player.seekToNext();
            }

            @Override
            public void onSkipToPrevious() {
                player.seekToPrevious();
            }
        });
        mediaSession.setActive(true);

        // The notification shows Play or Pause as the player was at build time, so it is rebuilt
        // on every change.
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                updateSession();
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                updateSession();
            }
        });
        // The receiver is given the activity class and player here and a null player in onDestroy.
        PlayerNotificationReceiver.register(VideoPlayerActivity.class, player);

        play(getIntent().getIntExtra("index", 0), 0);
    }

    private void play(int index, long positionMs) {
        List<MediaSource> sources = new ArrayList<>();
        // One source per list entry, in list order, so the player's item index is also an index
        // into playList.
        for (int i = 0; i < playList.size(); i++) {
            VideoPlayListItem item = playList.get(i);
            MediaItem.Builder builder = new MediaItem.Builder().setUri(item.videoUri);
            if (i == subtitleIndex) {
                // A shifted copy has no file extension, so the type is given.
                builder.setSubtitleConfigurations(Collections.singletonList(
                        new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                                .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                                .build()));
            }
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
            if (item.headers != null) {
                httpFactory.setDefaultRequestProperties(item.headers);
            }
            sources.add(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, httpFactory))
                    .createMediaSource(builder.build()));
        }
        // Replaces the whole playlist and starts at index and positionMs, which is how a subtitle
        // load resumes at the same spot.
        player.setMediaSources(sources, index, positionMs);
        player.prepare();
        player.play();
        // Called directly so the title and notification match the new list at once.
        updateSession();
    }

    /**
     * The display name of a content:// video, else the last segment of its uri.
     */
    private String currentTitle() {
        Uri uri = Uri.parse(playList.get(player.getCurrentMediaItemIndex()).videoUri);
        // Falls back when the lookup gives nothing, e.g. an http(s) uri whose path ends in
        // /v/clip.mp4 is titled clip.mp4.
        String[] info = ContentUtils.getFileInfo(this, uri, new String[]{OpenableColumns.DISPLAY_NAME});
        if (info != null && info[0] != null) {
            return info[0];
        }
        return uri.getLastPathSegment();
    }

    private void updateSession() {
        String name = currentTitle();
        titleText.setText(name);
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, name)
                .build());
        // The state carries the position at update time and speed 1.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        player.getCurrentPosition(), 1f)
                .build());
        // The second text is the position in the list, e.g. "2/5" for the second of five videos.
        PlayerNotificationReceiver.buildNotification(this, name,
                (player.getCurrentMediaItemIndex() + 1) + "/" + playList.size(), mediaSession);
    }

    private void searchSubtitle() {
        // The chosen subtitle's uri string is parsed and attached to the current video.
        SubtitleSearchActivity.launchSearch(this, currentTitle(), (subtitle) -> loadSubtitle(Uri.parse(subtitle.uri)));
    }

    private void shiftSubtitle() {
        // The loaded subtitle is offered for shifting only when it belongs to the video now
        // playing; otherwise the dialog gets null.
        Uri loaded = subtitleIndex == player.getCurrentMediaItemIndex() ? subtitleUri : null;
        new SubtitleShiftDialog(this, loaded).show(this::loadSubtitle);
    }

    /**
     * Attaches the subtitle to the current video and resumes at the same position.
     */
    private void loadSubtitle(Uri uri) {
        subtitleUri = uri;
        // Only one video carries a subtitle; loading one for another video moves it there.
        subtitleIndex = player.getCurrentMediaItemIndex();
        // The position is read before play() replaces the sources.
        play(subtitleIndex, player.getCurrentPosition());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skips cleanup when onCreate finished early without a list.
        if (player != null) {
            PlayerNotificationReceiver.cancelNotification(this);
            PlayerNotificationReceiver.register(VideoPlayerActivity.class, null);
            mediaSession.release();
            player.release();
            player = null;
        }
    }
}
