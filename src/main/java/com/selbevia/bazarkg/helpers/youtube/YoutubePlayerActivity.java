/*
 * Plays one YouTube video, whose id comes from the "video_id" extra, in a window without a toolbar
 * and with the full-screen window flag. The player view is initialised by hand with IFrame options
 * that show controls and a full-screen button. onReady keeps the player and loads the video from
 * the start. A full-screen listener swaps the player view with a container that holds the
 * library's full-screen view, and undoes the swap on exit.
 */
package com.selbevia.bazarkg.helpers.youtube;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.BaseActivity;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class YoutubePlayerActivity extends BaseActivity {

    private YouTubePlayer youTubePlayer;
    /**
     * Read once in onCreate and used later inside onReady.
     */
    private String video_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithNoToolbar(R.layout.youtube_player_activity);

        video_id = getIntent().getStringExtra("video_id");

        final YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);
        // Automatic initialisation has to be off before initialize is called with custom options.
        youTubePlayerView.setEnableAutomaticInitialization(false);

        FrameLayout fullscreenViewContainer = findViewById(R.id.full_screen_view_container);
        // controls(1) shows the player controls, and fullscreen(1) shows the full-screen button
        // that triggers the listener below.
        IFramePlayerOptions iFramePlayerOptions = new IFramePlayerOptions.Builder().controls(1).fullscreen(1).build();

        // The true argument lets the player view handle network events.
        youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                YoutubePlayerActivity.this.youTubePlayer = youTubePlayer;
                // Loads and starts the video at 0 seconds.
                YoutubePlayerActivity.this.youTubePlayer.loadVideo(video_id, 0);
            }
        }, true, iFramePlayerOptions);

        youTubePlayerView.addFullscreenListener(new FullscreenListener() {
            @Override
            public void onEnterFullscreen(View fullscreenView, Function0<Unit> exitFullscreen) {
                // the video will continue playing in fullscreenView
                youTubePlayerView.setVisibility(View.GONE);
                fullscreenViewContainer.setVisibility(View.VISIBLE);
                fullscreenViewContainer.addView(fullscreenView);

            }
            @Override
            public void onExitFullscreen() {

                youTubePlayerView.setVisibility(View.VISIBLE);
                fullscreenViewContainer.setVisibility(View.GONE);
                // Removing the view detaches it, so a later fullscreen entry can add it to the
                // container again.
                fullscreenViewContainer.removeAllViews();


            }
        });

        // Observing the lifecycle lets the player view follow the activity's lifecycle events.
        getLifecycle().addObserver(youTubePlayerView);

        // Hides the status bar for the whole activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
