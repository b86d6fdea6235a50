package com.obtavel.etorch.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtavel.etorch.R;

public class NihongFragment extends Fragment {
    ImageView imageView;
    /**
     * Parity picks the image: odd shows nihongcolor and even shows nihong_yellow. Starting at 1
     * makes nihongcolor the first frame.
     */
    int flashCount = 1;
    private View rootView;

    // 每500毫秒交替切换霓虹图片
    Handler flashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message queues the next, so the single message sent in onCreateView keeps the
            // flashing going until onDestroyView removes it.
            this.sendEmptyMessageDelayed(1, 500);
            if (flashCount % 2 == 0) {
                imageView.setImageResource(R.mipmap.nihong_yellow);
            } else {
                imageView.setImageResource(R.mipmap.nihongcolor);
            }
            flashCount++;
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
        rootView = inflater.inflate(R.layout.fragment_nihong, null);
        // The message is only queued here, so handleMessage runs after this method returns, by
        // which time imageView has been assigned below.
        flashHandler.sendEmptyMessage(1);
        imageView = rootView.findViewById(R.id.iv_nihong);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        flashHandler.removeMessages(1);
        super.onDestroyView();
    }
}
