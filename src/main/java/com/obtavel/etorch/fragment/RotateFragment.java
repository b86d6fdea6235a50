package com.obtavel.etorch.fragment;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obtavel.etorch.R;

public class RotateFragment extends Fragment {
    private View rootView;
    ImageView imageView;

    // 操作 bitmapLoaded 读写的时机 显示Fragment时 读取检查值是否为true，不为true时装载bitmap -> bitmapLoaded为true  隐藏 Fragment时 释放bitmap -> bitmapLoaded 为false
    boolean bitmapLoaded;
    /**
     * Size of the bitmap after scaling; it is shared by the margin maths and the rotation pivot.
     */
    int bitmapWidth;
    int bitmapHeight;
    Bitmap bitmap;
    ValueAnimator rotateAnimator;

    /**
     * Ends any earlier animator first, so only one update listener sets the matrix. The angle runs
     * linearly from 0 to 360 over duration ms and repeats forever; 1500 gives one turn every 1.5
     * s.
     */
    private void startRotation(int duration) {

        if (rotateAnimator != null) {
            rotateAnimator.end();
            rotateAnimator = null;
        }

        rotateAnimator = ValueAnimator.ofInt(0, 360);
        rotateAnimator.setDuration(duration);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                Matrix rotateMatrix = new Matrix();
                // ImageView applies setImageMatrix only when the scale type is MATRIX.
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                // A fresh matrix each frame sets the absolute angle rather than adding to the last
                // one. The pivot is half the size: a 1200 by 1200 bitmap turns about (600, 600).
                rotateMatrix.postRotate(value, bitmapWidth >> 1, bitmapHeight >> 1);
                imageView.setImageMatrix(rotateMatrix);
            }
        });
        rotateAnimator.start();
    }

    /**
     * Decodes the resource, replaces it with the scaled copy and shows it. It needs a measured
     * rootView, because scaleBitmap reads its height.
     */
    private void loadBitmap() {
        try {
            bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.pic_rotate);
        } catch (OutOfMemoryError e) {
            Toast.makeText(getContext(), "手机内部不足，退出应用清理内存后再试！", Toast.LENGTH_SHORT).show();
        }
        scaleBitmap();
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Builds a scaled copy through createBitmap with a scale matrix and filtering on. It then
     * recycles the decoded original to free its pixels and stores the copy's size in the shared
     * fields.
     */
    private void scaleBitmap() {
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        // 缩放bitmap
        Matrix bitmapMatrix = new Matrix();
        // Makes the scaled width equal the layout height, e.g. layout height 1200 and bitmap 600
        // wide give rate 2.0. Needs a measured layout.
        float rate = (float) rootView.getHeight() / bitmapWidth;// 缩放系数
        bitmapMatrix.postScale(rate, rate);
        Bitmap tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), bitmapMatrix, true);
        bitmap.recycle();
        bitmap = tmpBitmap;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
    }

    /**
     * Loading is deferred to a pre-draw pass, when rootView and imageView already have sizes.
     */
    public void initBitmap() {
        // Each call adds a listener, which removes itself once the bitmap is loaded.
        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                Log.i(this.getClass().getName(), "RotateFragment -> onPreDraw");
                try {
                    if (!bitmapLoaded) {
                        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                        loadBitmap();
                        // Negative margins centre the resized view in the layout: a bitmap 1200
                        // wide in a layout 1080 wide gives left -60.
                        int left = -(bitmapWidth - rootView.getWidth()) / 2;
                        // A square image scaled to width 1920 in a layout 1920 tall gives top 0.
                        int top = -(bitmapHeight - rootView.getHeight()) / 2;
                        imageParams.leftMargin = left;
                        imageParams.topMargin = top;
                        imageParams.width = bitmapWidth;
                        imageParams.height = bitmapHeight;
                        imageView.setLayoutParams(imageParams);
                        // Set last, so a failure anywhere above leaves it false and the listener
                        // stays to try again on the next pre-draw.
                        bitmapLoaded = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bitmapLoaded) {
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                // Returning true lets the current draw go ahead.
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("RotateFragment", "RotateFragment:onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i("RotateFragment", "RotateFragment:onCreateView");
        rootView = inflater.inflate(R.layout.fragment_rotate, null);

        imageView = rootView.findViewById(R.id.iv_rotate);
        initBitmap(); // 程序第一次装载
        return rootView;
    }

    /**
     * Hiding frees the image and stops the spin, and clearing bitmapLoaded makes the next
     * initBitmap load it again. Showing again goes through showFragment.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            // The cast expects the drawable set by setImageBitmap in loadBitmap.
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            drawable.getBitmap().recycle();
            if (rotateAnimator != null && rotateAnimator.isRunning()) {
                rotateAnimator.end();
                rotateAnimator = null;
            }
            bitmapLoaded = false;
            System.gc();
        } else {
            showFragment();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * If the bitmap is still loaded, the listener added by showFragment only removes itself on the
     * next pre-draw.
     */
    @Override
    public void onResume() {
        showFragment();
        Log.i(this.getClass().getName(), "onResume");
        super.onResume();
    }

    @Override
    public void onStop() {
        Log.i(this.getClass().getName(), "onStop");
        // Nulling the animator lets showFragment start a new one on the next resume.
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.end();
            rotateAnimator = null;
        }
        super.onStop();
    }


    /**
     * The rotation starts at once, while the load waits for pre-draw. Until the first load the
     * pivot fields are 0.
     */
    public void showFragment() {
        initBitmap();
        // A running rotation is kept on resume. Hiding and stopping null it, so a new one starts.
        if (rotateAnimator == null) {
            startRotation(1500);
        }
    }
}
