/*
 * Shows a full-screen view whose background cycles through a fixed list of colours. onCreateView
 * inflates the layout and sends one message to colorHandler. Each time the handler runs, it paints
 * the current colour, advances the index with wrap-around and queues the next message.
 * onDestroyView removes the pending message, which stops the cycle.
 */
package com.obtavel.etorch.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtavel.etorch.R;

public class ColorScreenFragment extends Fragment {
    private View rootView;

    String[] colors = {"#10E622", "#B6E616", "#E68415", "#DB15E6", "#11E6D0"};
    /**
     * Starts at 1, so the first colour painted is the second entry; with five entries the index
     * runs 1, 2, 3, 4, then 0.
     */
    int colorIndex = 1;

    Handler colorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // rootView is assigned in onCreateView before the first message is sent.
            rootView.setBackgroundColor(Color.parseColor(colors[colorIndex]));
            colorIndex++;
            if (colorIndex == colors.length) {
                colorIndex = 0;
            }
            // Re-posts itself, so the single message from onCreateView keeps the colour changing
            // every 500 ms until onDestroyView removes it.
            this.sendEmptyMessageDelayed(1, 500);
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_color_screen, null);
        colorHandler.sendEmptyMessage(1);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        colorHandler.removeMessages(1);
        super.onDestroyView();
    }
}
