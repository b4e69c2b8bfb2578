/*
 * Compound view that inflates panel_videocontrol and reports user seeks and play/pause taps to a
 * ControlListener, while the owner pushes position and time labels in through the setters. The
 * seek bar runs from 0 to 10000, so setPos and onSeek use that scale rather than milliseconds. The
 * toggle button keeps its playing state as a view tag under control_tag_play_pause; it starts
 * false, so a tap asks for play, and when true a tap asks for pause. Nothing in this class changes
 * that tag after construction.
 */
package com.ixtevo.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class VideoControlPanel extends RelativeLayout {
    public TextView posText;
    public TextView durText;
    public SeekBar seekBar;
    public ImageButton toggleButton;

    public ControlListener listener = null;

    public VideoControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.panel_videocontrol, this);

        posText = findViewById(R.id.textPos);
        durText = findViewById(R.id.textDur);
        seekBar = findViewById(R.id.seekBar);
        seekBar.setMax(10000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are reported, so setPos updates never come back to the listener
                // as seeks.
                if (fromUser && listener != null)
                    listener.onSeek(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        toggleButton = findViewById(R.id.btnToggle);
        toggleButton.setTag(R.attr.control_tag_play_pause, false);
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The boolean tag decides the request: true asks for pause, false asks for
                    // play.
                    if ((boolean)toggleButton.getTag(R.attr.control_tag_play_pause))
                        listener.onPauseRequested();
                    else
                        listener.onPlayRequested();
                }
            }
        });
    }

    public final String formatTime(int pos) {
        // Minutes are not wrapped into hours: 125500 ms gives "02:05" and 3725000 ms gives
        // "62:05".
        double posSeconds = (double)(pos) / 1000.0;
        int posMinutes = (int)(posSeconds / 60.0);
        posSeconds -= posMinutes * 60.0;
        return String.format("%02d:%02d", posMinutes, (int)posSeconds);
    }

    public void setPos(int pos) {
        seekBar.setProgress(pos);
    }

    public void setPosMillis(int pos) {
        posText.setText(formatTime(pos));
    }

    public void setDurMillis(int dur) {
        durText.setText(formatTime(dur));
    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    public interface ControlListener {
        void onPauseRequested();
        void onPlayRequested();
        void onToggleRequested();
        void onSeek(int pos);
    }
}
