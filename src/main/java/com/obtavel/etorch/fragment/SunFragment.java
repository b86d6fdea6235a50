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

import com.obtavel.etorch.R;

public class SunFragment extends Fragment {
    private View rootView;
    ImageView topImageView;
    private ImageView bottomImageView;
    /**
     * Holds whichever image is being decoded and scaled; once loaded, each view keeps its own
     * bitmap through its drawable.
     */
    Bitmap bitmap;
    int topWidth;
    int topHeight;

    ValueAnimator topAnimator;

    /**
     * Set after the top image is loaded and cleared on hide, so the next showFragment loads it
     * again.
     */
    boolean topReady;
    boolean bottomReady = false;
    int bottomWidth;
    int bottomHeight;
    ValueAnimator bottomAnimator;

    /**
     * Decodes the top image and shows its scaled copy; rootView must already be measured.
     */
    private void loadTopBitmap() {
        bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.cl_r);
        scaleTopBitmap();
        topImageView.setImageBitmap(bitmap);
    }

    /**
     * Makes a filtered, scaled copy, recycles the decoded original and records the copy's size for
     * margins and pivot.
     */
    private void scaleTopBitmap() {
        topWidth = bitmap.getWidth();
        topHeight = bitmap.getHeight();

        // 缩放bitmap
        Matrix bitmapMatrix = new Matrix();
        // The scaled width equals the layout height: layout height 1000 and bitmap 500 wide give
        // rate 2.0.
        float rate = (float) rootView.getHeight() / topWidth;// 缩放系数
        bitmapMatrix.postScale(rate, rate);
        Bitmap tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), bitmapMatrix, true);
        bitmap.recycle();
        bitmap = tmpBitmap;
        topWidth = bitmap.getWidth();
        topHeight = bitmap.getHeight();
    }

    /**
     * Takes the root as a parameter and fills the two view fields; it must run before any other
     * method touches them.
     */
    private void bindViews(View rootView) {
        topImageView = rootView.findViewById(R.id.iv_sun_top);
        bottomImageView = rootView.findViewById(R.id.iv_sun_bottom);
    }

    /**
     * Ends the previous top animator, then turns the angle from 0 to 360 linearly over duration
     * ms, forever; showFragment passes 15000.
     */
    private void startTopRotation(int duration) {

        if (topAnimator != null) {
            topAnimator.end();
            topAnimator = null;
        }

        topAnimator = ValueAnimator.ofInt(0, 360);
        topAnimator.setDuration(duration);
        topAnimator.setInterpolator(new LinearInterpolator());
        topAnimator.setRepeatCount(ValueAnimator.INFINITE);
        topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                Matrix rotateMatrix = new Matrix();
                // setImageMatrix only takes effect when the scale type is MATRIX.
                topImageView.setScaleType(ImageView.ScaleType.MATRIX);
                // The matrix is rebuilt each frame, so it holds the absolute angle about half the
                // scaled size, e.g. (500, 500) for 1000 by 1000.
                rotateMatrix.postRotate(value, topWidth >> 1, topHeight >> 1);
                topImageView.setImageMatrix(rotateMatrix);
            }
        });
        topAnimator.start();
    }

    private void scaleBottomBitmap() {
        bottomWidth = bitmap.getWidth();
        bottomHeight = bitmap.getHeight();

        // 缩放bitmap
        Matrix bitmapMatrix = new Matrix();
        // Same rule as the top image. A layout height of 0 would give rate 0, which
        // awaitBottomLayout guards against.
        float rate = (float) rootView.getHeight() / bottomWidth;// 缩放系数
        bitmapMatrix.postScale(rate, rate);
        Bitmap tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), bitmapMatrix, true);
        bitmap.recycle();
        bitmap = tmpBitmap;
        bottomWidth = bitmap.getWidth();
        bottomHeight = bitmap.getHeight();
    }

    /**
     * Same steps as loadTopBitmap, with the second image and the bottom view.
     */
    private void loadBottomBitmap() {
        bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.cl_y);
        scaleBottomBitmap();
        bottomImageView.setImageBitmap(bitmap);
    }

    /**
     * Called from the top pre-draw listener, so the layout already has its size.
     */
    public void initBitmapTop() {
        // Margins centre the resized view in the layout: a bitmap 1200 wide in a layout 1080 wide
        // gives left -60.
        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) topImageView.getLayoutParams();
        loadTopBitmap();
        int left = -(topWidth - rootView.getWidth()) / 2;
        // A square image scaled to width 1920 in a layout 1920 tall gives top 0.
        int top = -(topHeight - rootView.getHeight()) / 2;
        imageParams.leftMargin = left;
        imageParams.topMargin = top;
        imageParams.width = topWidth;
        imageParams.height = topHeight;
        topImageView.setLayoutParams(imageParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("SunFragment", "SunFragment:onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sun, null);
        // Nothing loads here; loading starts when onResume calls showFragment.
        bindViews(rootView);

        Log.i("SunFragment", "SunFragment:onCreateView");
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.i("SunFragment", "SunFragment:onDestroy");
        super.onDestroy();
    }

    /**
     * Hiding frees both images and stops both animators. Clearing the flags makes the next
     * showFragment load the images again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            // The casts expect the drawables set by setImageBitmap; the bitmap null checks guard
            // only the bitmaps inside.
            BitmapDrawable drawableTop = (BitmapDrawable) topImageView.getDrawable();
            Bitmap bitmapTop = drawableTop.getBitmap();
            if (bitmapTop != null) {
                bitmapTop.recycle();
            }
            if (topAnimator != null && topAnimator.isRunning()) {
                topAnimator.end();
                topAnimator = null;
            }
            topReady = false;

            BitmapDrawable drawableBottom = (BitmapDrawable) bottomImageView.getDrawable();
            Bitmap bitmapBottom = drawableBottom.getBitmap();
            if (bitmapBottom != null) {
                bitmapBottom.recycle();
            }
            if (bottomAnimator != null && bottomAnimator.isRunning()) {
                bottomAnimator.end();
                bottomAnimator = null;
            }
            bottomReady = false;
            System.gc();
        } else {
            showFragment();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        Log.i("SunFragment", "SunFragment:onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i("SunFragment", "SunFragment:onResume");
        // Runs showFragment on every resume, so the animators restart after onStop ended them.
        showFragment();
        super.onResume();
    }

    @Override
    public void onStop() {
        Log.i("SunFragment", "SunFragment:onStop");
        // Both animators are ended here; onResume starts them again through showFragment.
        if (topAnimator != null && topAnimator.isRunning()) {
            topAnimator.end();
            topAnimator = null;
        }
        if (bottomAnimator != null && bottomAnimator.isRunning()) {
            bottomAnimator.end();
            bottomAnimator = null;
        }
        super.onStop();
    }

    /**
     * Runs on every resume and unhide. Each call adds a new pair of pre-draw listeners, which remove
     * themselves once their image is ready.
     */
    public void showFragment() {

        awaitTopLayout();
        awaitBottomLayout();

        // The animators start before the listeners load the images. Until then the pivots use the
        // size fields, which are 0 before the first load.
        startTopRotation(15000);
        startBottomRotation();
    }

    /**
     * Replaces any earlier bottom animator. It runs from 360 down to 0, opposite to the top image,
     * with a fixed 15000 ms turn.
     */
    public void startBottomRotation() {
        if (bottomAnimator != null) {
            bottomAnimator.end();
            bottomAnimator = null;
        }

        bottomAnimator = ValueAnimator.ofInt(360, 0);
        bottomAnimator.setDuration(15000);
        bottomAnimator.setInterpolator(new LinearInterpolator());
        bottomAnimator.setRepeatCount(ValueAnimator.INFINITE);
        bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                Matrix rotateMatrix = new Matrix();
                bottomImageView.setScaleType(ImageView.ScaleType.MATRIX);
                // Pivots about half the bottom image's scaled size and rebuilds the matrix each
                // frame.
                rotateMatrix.postRotate(value, bottomWidth >> 1, bottomHeight >> 1);
                bottomImageView.setImageMatrix(rotateMatrix);
            }
        });
        bottomAnimator.start();

    }

    /**
     * Tries the top load on the next pre-draw and then removes itself whatever happened, so each
     * showFragment call makes one attempt.
     */
    void awaitTopLayout() {
        topImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!topReady) {
                    initBitmapTop(); // 程序第一次装载
                    topReady = true;
                }
                topImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    void awaitBottomLayout() {
        // Unlike the top listener, this one stays registered until the bottom image is loaded.
        bottomImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Waits until the view is laid out, since scaleBottomBitmap divides the layout
                // height by the bitmap width, and a zero rate cannot produce a bitmap.
                if (!bottomReady && bottomImageView.getHeight() != 0) {
                    initBottomLayout(); // 程序第一次装载
                    bottomReady = true;
                }
                if (bottomReady) {
                    bottomImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });
    }

    /**
     * Mirrors initBitmapTop for the bottom view: loads, then sets the size and negative margins so
     * the scaled image is centred in rootView.
     */
    void initBottomLayout() {
        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) bottomImageView.getLayoutParams();
        loadBottomBitmap();
        int left = -(bottomWidth - rootView.getWidth()) / 2;
        int top = -(bottomHeight - rootView.getHeight()) / 2;
        imageParams.leftMargin = left;
        imageParams.topMargin = top;
        imageParams.width = bottomWidth;
        imageParams.height = bottomHeight;
        bottomImageView.setLayoutParams(imageParams);
    }
}
