/*
 * Shows a full-screen content view, and tapping it toggles between two states: action bar,
 * controls panel and system bars all visible, or all hidden in immersive mode. Hide and show each
 * work in two steps through one Handler. Hiding removes the app's controls at once and the system
 * bars after 300 ms. Showing restores the system bars at once and the controls after 300 ms. Each
 * step cancels the other's pending step, so quick taps do not leave the two halves out of step.
 * onPostCreate schedules an automatic hide shortly after start.
 */
package com.calletro.ocvpnaio;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import com.calletro.arcsurfvpn.free.databinding.AiongLayoutBinding;

public class AiongActivity extends androidx.appcompat.app.AppCompatActivity {

    private View rootView;
    private View contentPanel;
    private AiongLayoutBinding binding;
    private boolean controlsVisible;
    /**
     * Created on the UI thread, so every posted runnable runs there and may touch views.
     */
    private final Handler handler = new Handler();

    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                rootView.getWindowInsetsController().hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            } else {
                // Pre-R fallback: sticky immersive mode lets the user swipe the bars in briefly
                // without leaving the hidden state.
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    };

    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            contentPanel.setVisibility(View.VISIBLE);
        }
    };

    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Removing first means only the latest delay counts, so repeated calls push the hide back
     * instead of stacking.
     */
    private void scheduleHide(int delay) {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delay);
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    scheduleHide(3000);
                    break;
                case MotionEvent.ACTION_UP:
                    view.performClick();
                    break;
            }
            return false;
        }
    };

    private void hideControls() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        contentPanel.setVisibility(View.GONE);
        controlsVisible = false;
        handler.removeCallbacks(showControlsRunnable);
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    private void showControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rootView.getWindowInsetsController().show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        } else {
            // Keeps only the layout flags, so the content stays laid out full screen and does not
            // jump while the bars return.
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        controlsVisible = true;
        handler.removeCallbacks(hideSystemUiRunnable);
        handler.postDelayed(showControlsRunnable, 300);
    }

    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = AiongLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Starts in the visible state, so the first toggle or the scheduled hide moves to hidden.
        controlsVisible = true;
        contentPanel = binding.controlsPanel;

        rootView = binding.contentView;
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hides everything 100 ms after creation, so the screen settles into immersive mode on its
        // own.
        scheduleHide(100);
    }

}
