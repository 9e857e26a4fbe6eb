/*
 * Adds a control-panel overlay to a player fragment and keeps its widgets in step with the Player.
 * The widgets are play/pause and stop buttons, a seek bar with play-time and duration labels, a
 * spinning loading indicator, an error label and a black panel. Player callbacks for state, time,
 * duration, buffering, seekability and seek completion drive the widget updates. User input goes
 * back to the player through seekTo, the play button's state switch and stop. The indicator shows
 * while any of four flags (preparing, seeking, buffering, caller text) is set and no error is
 * shown. initOverlays must run before the progress callbacks, which use the widgets without null
 * checks.
 */
package com.dalladex.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telretra.player.Player;
import com.telretra.player.PlayerState;
import com.telretra.util.StringUtil;
import com.dalladex.R;

public class ControlBarPlayerFragment extends PlayerFragment {
    private ImageView mPlayButton;
    private ImageView mStopButton;
    private View mControlBar;
    private SeekBar mSeekBar;
    private TextView mPlayTimeText;
    private TextView mDurationText;
    private ImageView mIndicator;
    private TextView mIndicatorText;
    private TextView mErrorText;
    private ImageView mBlackPanel;

    private View mContainer;

    private String mBufferingDefaultText;
    /**
     * Last duration in milliseconds from onDurationChanged. seekTo clamps against it, and it stays
     * 0 until the first report.
     */
    private int mDuration;
    /**
     * Four separate reasons to show the indicator. updateIndicator ORs them, so clearing one
     * leaves the spinner up while another is still set.
     */
    private boolean mBufferingPrep;
    private boolean mBufferingSeek;
    private boolean mBufferingBuf;
    private boolean mBufferingUser;
    /**
     * True while the indicator is visible and spinning. updateIndicator uses it to start and stop
     * the animation only on a change, and the play button ignores taps while it is true.
     */
    private boolean mShowIndicator;
    private boolean mShowError;
    /**
     * True while the user drags the thumb. updatePlayProgress then leaves the bar's position alone
     * so it does not jump under the finger.
     */
    private boolean mSeeking;
    /**
     * False until onSeekableChanged reports otherwise; while false, seekTo does nothing.
     */
    private boolean mSeekable;
    /**
     * Label supplied by the caller; null means the default buffering string is shown.
     */
    private String mBufferingText;

    @Override
    protected void initOverlays() {
        // Every widget below is looked up inside the view that addOverlay returns.
        mContainer = addOverlay(R.layout.player_control_panel);
        mControlBar = mContainer.findViewById(R.id.controlbar);
        mPlayButton = (ImageView) mContainer.findViewById(R.id.button_play);
        mStopButton = (ImageView) mContainer.findViewById(R.id.button_stop);
        mSeekBar = (SeekBar) mContainer.findViewById(R.id.seekbar);
        mPlayTimeText = (TextView) mContainer.findViewById(R.id.text_playtime);
        mDurationText = (TextView) mContainer.findViewById(R.id.text_duration);

        mIndicator = (ImageView) mContainer.findViewById(R.id.image_loading);
        mIndicatorText = (TextView) mContainer.findViewById(R.id.text_loading);
        mBufferingDefaultText = getResources().getString(R.string.text_buffering);
        mErrorText = (TextView) mContainer.findViewById(R.id.text_error);
        mBlackPanel = (ImageView) mContainer.findViewById(R.id.black_panel);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayButtonClicked();
            }
        });
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStopButtonClicked();
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onSeekBarRelease(seekBar.getProgress());
                // Clearing the flag after the seek request lets updatePlayProgress move the thumb
                // again.
                mSeeking = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeeking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });
    }

    public void seekTo(int seekTime) {
        Player player = getPlayer();
        // Seeks only when the source is seekable and the player is PREPARED, STARTED, PAUSED or
        // COMPLETED; otherwise the request is dropped without notice.
        if (player != null && mSeekable && (player.getState() == PlayerState.PREPARED || player.getState() == PlayerState.STARTED || player.getState() == PlayerState.PAUSED || player.getState() == PlayerState.COMPLETED)) {
            // A target at or past the end is pulled back one second so it lands inside the media.
            // For example, with duration 90000 a target of 90000 becomes 89000; with duration 800
            // it becomes 0.
            if (seekTime >= mDuration) {
                if (mDuration > 1000) {
                    seekTime = mDuration - 1000;
                } else {
                    seekTime = 0;
                }
            }

            logger.debug("SEEK TO " + seekTime + " / " + mDuration);
            // The seek buffering flag is cleared in onSeekComplete, or when playback stops.
            setBufferingSeek(true);
            player.seek(seekTime);
        }
    }

    protected void onSeekBarRelease(int seekTime) {
        seekTo(seekTime);
    }

    private void onPlayButtonClicked() {
        // Taps are ignored while the indicator spins. The button toggles: PREPARED, PAUSED and
        // COMPLETED start, STARTED pauses, and STOPPED, ERROR and END reload the current data
        // source through the parent. The early states do nothing.
        if (!mShowIndicator) {
            Player player = getPlayer();
            switch (player.getState()) {
                case IDEL: {
                    break;
                }
                case INITIALIZED: {
                    break;
                }
                case PREPAREING: {
                    break;
                }
                case PREPARED: {
                    player.start();
                    break;
                }
                case STARTED: {
                    player.pause();
                    break;
                }
                case STOPPED: {
                    super.setDataSource(getDataSource(), true);
                }
                break;
                case PAUSED: {
                    player.start();
                    break;
                }
                case COMPLETED: {
                    player.start();
                    break;
                }
                case ERROR:
                case END:
                    super.setDataSource(getDataSource(), true);
                    break;
            }
        }
    }

    private void onStopButtonClicked() {
        Player player = getPlayer();
        player.stop();
    }

    public void toggleSwitch(boolean on) {
        getPlayer().switchPlayTimeReport(on);
    }

    public void showControlBar() {
        if (mControlBar != null) {
            mControlBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideControlBar() {
        if (mControlBar != null) {
            // INVISIBLE, not GONE, so the bar keeps its space in the layout.
            mControlBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The panel is hidden in PREPARED, STARTED and PAUSED. It is shown in every other state, with
     * STOPPED, COMPLETED, ERROR and END reaching default.
     */
    private void updateBlackPanel(PlayerState state) {
        switch (state) {
            case IDEL: {
                if (mBlackPanel != null) {
                    mBlackPanel.setVisibility(View.VISIBLE);
                }
                break;
            }
            case INITIALIZED: {
                if (mBlackPanel != null) {
                    mBlackPanel.setVisibility(View.VISIBLE);
                }
                break;
            }
            case PREPAREING: {
                if (mBlackPanel != null) {
                    mBlackPanel.setVisibility(View.VISIBLE);
                }
                break;
            }
            case PREPARED: {
                if (mBlackPanel != null) {
                    mBlackPanel.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case STARTED: {
                if (mBlackPanel != null) {
                    mBlackPanel.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case PAUSED: {
                if (mBlackPanel != null) {
                    mBlackPanel.setVisibility(View.INVISIBLE);
                }
                break;
            }
            default: {
                if (mBlackPanel != null) {
                    mBlackPanel.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Enabled in PREPARED, STARTED, PAUSED and COMPLETED, the same states in which seekTo accepts
     * a seek.
     */
    private void updateSeekBarState(PlayerState state) {
        if (mSeekBar != null) {
            switch (state) {
                case IDEL: {
                    mSeekBar.setEnabled(false);
                    break;
                }
                case INITIALIZED: {
                    mSeekBar.setEnabled(false);
                    break;
                }
                case PREPAREING: {
                    mSeekBar.setEnabled(false);
                    break;
                }
                case PREPARED: {
                    mSeekBar.setEnabled(true);
                    break;
                }
                case STARTED: {
                    mSeekBar.setEnabled(true);
                    break;
                }
                case PAUSED: {
                    mSeekBar.setEnabled(true);
                    break;
                }
                case STOPPED: {
                    mSeekBar.setEnabled(false);
                    break;
                }
                case COMPLETED: {
                    mSeekBar.setEnabled(true);
                    break;
                }
                case ERROR: {
                    mSeekBar.setEnabled(false);
                    break;
                }
                case END: {
                    mSeekBar.setEnabled(false);
                    break;
                }
            }
        }
    }

    /**
     * Disabled only in the states before PREPARED. Only STARTED shows the pause image, which
     * matches onPlayButtonClicked pausing in that state.
     */
    private void updatePlayButtonState(PlayerState state) {
        if (mPlayButton != null) {
            switch (state) {
                case IDEL: {
                    mPlayButton.setEnabled(false);
                    mPlayButton.setImageResource(R.drawable.button_play);
                    break;
                }
                case INITIALIZED: {
                    mPlayButton.setEnabled(false);
                    mPlayButton.setImageResource(R.drawable.button_play);
                    break;
                }
                case PREPAREING: {
                    mPlayButton.setEnabled(false);
                    mPlayButton.setImageResource(R.drawable.button_play);
                    break;
                }
                case PREPARED: {
                    mPlayButton.setEnabled(true);
                    mPlayButton.setImageResource(R.drawable.button_play);
                    break;
                }
                case STARTED: {
                    mPlayButton.setEnabled(true);
                    mPlayButton.setImageResource(R.drawable.button_pause);
                    break;
                }
                case PAUSED: {
                    mPlayButton.setEnabled(true);
                    mPlayButton.setImageResource(R.drawable.button_play);
                    break;
                }
                case STOPPED: {
                    mPlayButton.setEnabled(true);
                    mPlayButton.setImageResource(R.drawable.button_play);
                    break;
                }
                case COMPLETED: {
                    mPlayButton.setEnabled(true);
                    mPlayButton.setImageResource(R.drawable.button_play);
                    break;
                }
                case ERROR:
                case END:
                    mPlayButton.setEnabled(true);
                    mPlayButton.setImageResource(R.drawable.button_play);
                    break;
            }
        }
    }

    /**
     * The caller's text keeps the indicator up until hideIndicatorText, apart from the player's
     * own flags. Hiding it also restores the default label.
     */
    public void showIndicatorText(String str) {
        mBufferingUser = true;
        mBufferingText = str;
        updateIndicator();
    }

    public void hideIndicatorText() {
        mBufferingUser = false;
        mBufferingText = null;
        updateIndicator();
    }

    private void setBufferingPrep(boolean value) {
        mBufferingPrep = value;
        updateIndicator();
    }

    private void setBufferingSeek(boolean value) {
        mBufferingSeek = value;
        updateIndicator();
    }

    private void setBufferingBuf(boolean value) {
        mBufferingBuf = value;
        updateIndicator();
    }

    /**
     * A shown error overrides every flag and hides the indicator. hideError calls this again, so
     * the indicator comes back if a flag is still set. The label text is refreshed on every call,
     * whether the indicator is visible or not.
     */
    private void updateIndicator() {
        RotateAnimation aniRotate;
        if ((mBufferingPrep || mBufferingSeek || mBufferingBuf || mBufferingUser) && !mShowError) {
            if (!mShowIndicator && mIndicator != null && mIndicatorText != null) {
                mIndicator.setVisibility(View.VISIBLE);
                mIndicatorText.setVisibility(View.VISIBLE);
                // Turns the image about its own centre once per second, repeating until
                // clearAnimation.
                aniRotate = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                aniRotate.setInterpolator(new LinearInterpolator());
                aniRotate.setDuration(1000);
                aniRotate.setRepeatCount(Animation.INFINITE);
                mIndicator.startAnimation(aniRotate);
                mShowIndicator = true;
            }
        } else {
            if (mShowIndicator && mIndicator != null) {
                mIndicator.clearAnimation();
                mIndicator.setVisibility(View.INVISIBLE);
                mIndicatorText.setVisibility(View.INVISIBLE);
                mShowIndicator = false;
            }
        }

        if (mIndicatorText != null) {
            mIndicatorText.setText((mBufferingText == null) ? mBufferingDefaultText : mBufferingText);
        }
    }

    /**
     * The seek bar runs in milliseconds, so progress and seek targets share the player's units.
     * Labels show whole seconds; for example, 125500 ms is formatted as 125.
     */
    protected void updateTotalProgress(int durationInMillSec) {
        mSeekBar.setMax(durationInMillSec);
        mDurationText.setText(StringUtil.formatTime(durationInMillSec / 1000));
    }

    protected void updatePlayProgress(int timeInMillSec) {
        mPlayTimeText.setText(StringUtil.formatTime(timeInMillSec / 1000));
        if (!mSeeking) {
            mSeekBar.setProgress(timeInMillSec);
        }
    }

    private void showError(String msg) {
        // Empty messages are ignored. The indicator is re-evaluated only when the error first
        // appears, so that it hides.
        if (!StringUtil.isEmpty(msg) && mErrorText != null) {
            mErrorText.setText(msg);
            mErrorText.setVisibility(View.VISIBLE);

            if (!mShowError) {
                mShowError = true;
                updateIndicator();
            }
        }
    }

    private void hideError() {
        if (mShowError) {
            if (mErrorText != null) {
                mErrorText.setVisibility(View.INVISIBLE);
            }
            mShowError = false;
            updateIndicator();
        }
    }

    /**
     * Maps the player's known error codes to localized strings. Any other message, null included,
     * is returned unchanged.
     */
    private String translate(String msg) {
        String res = null;
        if (Player.ERROR_MEDIA_NOT_FOUND.equals(msg)) {
            res = getResources().getString(R.string.error_player_media_not_found);
        } else if (Player.ERROR_NETWORK_UNAVAILABLE.equals(msg)) {
            res = getResources().getString(R.string.error_player_network_unavailiable);
        } else if (Player.ERROR_SERVER_UNAVAILABLE.equals(msg)) {
            res = getResources().getString(R.string.error_player_server_unavailiable);
        } else if (Player.ERROR_UNKNOWN.equals(msg)) {
            res = getResources().getString(R.string.error_player_unknown);
        }
        return (res != null) ? res : msg;
    }

    @Override
    public void onStateChanged(PlayerState state, String msg) {
        // The parent is called first, then every widget is synced to the new state. The preparing
        // flag is set exactly while the state is PREPAREING.
        super.onStateChanged(state, msg);

        updateBlackPanel(state);
        updateSeekBarState(state);
        updatePlayButtonState(state);
        setBufferingPrep((state == PlayerState.PREPAREING));
        if (state == PlayerState.ERROR) {
            showError(translate(msg));
        } else {
            hideError();
        }
        // Idle, stopped, completed, ended and failed playback resets the progress display to zero,
        // but leaves the thumb alone while the user is dragging it.
        switch (state) {
            case IDEL:
            case STOPPED:
            case COMPLETED:
            case END:
            case ERROR:
                if (mSeekBar != null && !mSeeking) {
                    mSeekBar.setProgress(0);
                }
                // A seek still pending gets no seek-complete callback now.
                setBufferingSeek(false);
                if (mPlayTimeText != null) {
                    mPlayTimeText.setText(StringUtil.formatTime(0));
                }
                break;
        }
    }

    @Override
    public void onPlayTimeChanged(int timeInMillSec) {
        updatePlayProgress(timeInMillSec);
    }

    @Override
    public void onDurationChanged(int durationInMillSec) {
        // Stored before the UI update, so a later seekTo clamps to the new length.
        mDuration = durationInMillSec;
        updateTotalProgress(durationInMillSec);
    }

    @Override
    public void onVolumeChanged(int volume) {
    }

    /**
     * Network buffering has its own flag, so it can overlap a seek or preparation without one
     * hiding the spinner for the other.
     */
    @Override
    public void onBufferingStart() {
        setBufferingBuf(true);
    }

    @Override
    public void onBufferingChanged(int percent) {

    }

    @Override
    public void onBufferingEnd() {
        setBufferingBuf(false);
    }

    @Override
    public void onSeekableChanged(boolean seekable) {
        mSeekable = seekable;
    }

    @Override
    public void onSeekComplete() {
        // Every completed seek ends in start(), so a seek from PAUSED or PREPARED also resumes
        // playback.
        setBufferingSeek(false);
        Player player = getPlayer();
        player.start();
    }
}
