/*
 * Plays a video on a SurfaceView with a play/pause button, seek bar, time label and quality
 * picker. onCreate wires the player's listeners and starts asynchronous preparation from either a
 * local file or online play info; onPrepared sets isPrepared, which gates every later player call
 * from the UI. A self-reposting runnable refreshes the seek bar and time label each second until
 * onDestroy removes it, just before the player is released. Choosing a quality saves the position,
 * resets and restarts the player, and onPrepared seeks back to that position.
 */
package com.evvizo.tiku.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bokecc.sdk.mobile.player.CachingMediaPlayer;
import com.evvizo.tiku.R;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.until.FileUtil;
import com.evvizo.tiku.until.ToastUtil;

import java.io.IOException;
import java.util.Map;

/**
 * Plays the CC video of extra "videoId", or with "isLocalPlay" its downloaded file; "videoText" is
 * the title.
 */
public class MediaPlayActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Created in onCreate and released in onDestroy; every UI-driven call on it waits for
     * isPrepared.
     */
    private CachingMediaPlayer player;
    /**
     * Kept so a quality change can reattach the display after reset; null while no surface exists.
     */
    private SurfaceHolder surfaceHolder;
    private TextView titleText, timeText, qualityText;
    private ImageView playButton;
    private SeekBar seekBar;
    private ProgressBar loadingBar;
    /**
     * True from onPrepared until a quality change restarts preparation; the click, seek, quality
     * and pause handlers and the progress runnable all do nothing with the player while it is
     * false.
     */
    private boolean isPrepared;
    /**
     * Milliseconds to seek to once prepared; 0 means play from the start, since onPrepared seeks
     * only when it is positive.
     */
    private int resumePosition;
    private Handler handler = new Handler();

    /**
     * Runs on the main thread and reposts itself every 1000 ms whether or not the player is ready,
     * so it keeps polling through preparation and quality switches.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPrepared) {
                seekBar.setProgress(player.getCurrentPosition());
                timeText.setText(formatTime(player.getCurrentPosition()) + "/" + formatTime(player.getDuration()));
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_play);
        titleText = (TextView) findViewById(R.id.tv_title);
        timeText = (TextView) findViewById(R.id.tv_time);
        qualityText = (TextView) findViewById(R.id.tv_quality);
        playButton = (ImageView) findViewById(R.id.iv_play);
        seekBar = (SeekBar) findViewById(R.id.sb_progress);
        loadingBar = (ProgressBar) findViewById(R.id.pb_loading);
        titleText.setText(getIntent().getStringExtra("videoText"));
        ((SurfaceView) findViewById(R.id.sv_video)).getHolder().addCallback(this);

        // The proxy port is set before any source, since both sources below are played through the
        // player built here.
        player = new CachingMediaPlayer();
        player.setProxyPort(Constant.port);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Setting the flag first lets the click, seek and quality handlers act from here
                // on.
                isPrepared = true;
                loadingBar.setVisibility(View.GONE);
                // Seek bar units are milliseconds, so its max is the duration and progress values
                // pass straight to seekTo.
                seekBar.setMax(player.getDuration());
                if (resumePosition > 0) {
                    player.seekTo(resumePosition);
                }
                player.start();
                playButton.setImageResource(R.drawable.video_pause);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setImageResource(R.drawable.video_play);
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // The max is divided before multiplying: a max of 250000 ms at 40 percent gives
                // 2500 * 40 = 100000.
                seekBar.setSecondaryProgress(seekBar.getMax() / 100 * percent);
            }
        });
        // Play-info failures arrive on the player's worker thread.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, final int what, int extra) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.GONE);
                        ToastUtil.showToast(MediaPlayActivity.this, "视频播放失败(" + what + ")");
                    }
                });
                // Returning true marks the error as handled, so the MediaPlayer contract does not
                // go on to call the completion listener.
                return true;
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isPrepared) {
                    return;
                }
                if (player.isPlaying()) {
                    player.pause();
                    playButton.setImageResource(R.drawable.video_play);
                } else {
                    player.start();
                    playButton.setImageResource(R.drawable.video_pause);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser skips the updates the progress runnable itself makes with setProgress,
                // which would otherwise seek the player onto its own position.
                if (fromUser && isPrepared) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        qualityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseQuality();
            }
        });

        String videoId = getIntent().getStringExtra("videoId");
        try {
            if (getIntent().getBooleanExtra("isLocalPlay", false)) {
                // The quality choice is hidden for local files, so chooseQuality is only reachable
                // for online play.
                qualityText.setVisibility(View.GONE);
                player.setLocalSource(FileUtil.getVideoFile(videoId).getAbsolutePath(), this);
            } else {
                player.setPlaybackInfo(videoId, Constant.CC_USERID, Constant.CC_APIKEY, this);
            }
            player.prepareAsync();
        } catch (IOException e) {
            // On failure preparation never starts, isPrepared stays false and the controls stay
            // inert.
            ToastUtil.showToast(this, "视频播放失败");
        }
        // Started regardless of the outcome above; it only reads the player once isPrepared is
        // set.
        handler.post(progressUpdater);
    }

    private void chooseQuality() {
        // Keys are the labels shown in the dialog; each value is what startPlay receives for that
        // label.
        final Map<String, Integer> qualities = player.getQualities();
        if (qualities == null || !isPrepared) {
            return;
        }
        // The label array and the map stay final so the click handler can map the chosen row back
        // to its value.
        final String[] names = qualities.keySet().toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.video_quality)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // startPlay sets a new data source, so the player is reset first.
                        resumePosition = player.getCurrentPosition();
                        // Clearing the flag stops the runnable, buttons and seek bar from touching
                        // the player while it reloads.
                        isPrepared = false;
                        loadingBar.setVisibility(View.VISIBLE);
                        player.reset();
                        // Only reattached when a surface is alive; surfaceCreated attaches it
                        // otherwise.
                        if (surfaceHolder != null) {
                            player.setDisplay(surfaceHolder);
                        }
                        try {
                            player.startPlay(MediaPlayActivity.this, qualities.get(names[which]));
                        } catch (IOException e) {
                            ToastUtil.showToast(MediaPlayActivity.this, "视频播放失败");
                        }
                    }
                })
                .show();
    }

    /**
     * Turns milliseconds into minutes:seconds; 125000 ms is 125 s and gives "02:05", while 6000000
     * ms gives "100:00" since minutes are not capped.
     */
    private String formatTime(int ms) {
        int seconds = ms / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so a later quality change does not attach a destroyed surface.
        surfaceHolder = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing is skipped before preparation; nothing here resumes it later, the user does so
        // with the play button.
        if (isPrepared && player.isPlaying()) {
            player.pause();
            playButton.setImageResource(R.drawable.video_play);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The runnable is removed before the player is released so it cannot read a released
        // player.
        handler.removeCallbacks(progressUpdater);
        // stop() also ends the player's heartbeat reports.
        if (isPrepared) {
            player.stop();
        }
        player.release();
    }
}
