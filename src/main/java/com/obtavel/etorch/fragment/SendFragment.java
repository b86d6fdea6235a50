package com.obtavel.etorch.fragment;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtavel.etorch.R;

public class SendFragment extends Fragment {
    private View rootView;
    ImageView imageView;
    /**
     * True after initBitmap succeeds and false after hiding; it tells the first-load listener
     * whether to try again or remove itself.
     */
    boolean bitmapLoaded;
    int bitmapWidth;
    int bitmapHeight;
    Bitmap bitmap;
    ValueAnimator rotateAnimator;

    /**
     * Ends any earlier animator, then turns the angle linearly from 0 to 360 over duration ms,
     * repeating forever.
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
                // setImageMatrix only takes effect on an ImageView whose scale type is MATRIX.
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                // A new matrix each frame sets the absolute angle about half the scaled size, e.g.
                // (600, 600) for a 1200 by 1200 bitmap.
                rotateMatrix.postRotate(value, bitmapWidth >> 1, bitmapHeight >> 1);
                imageView.setImageMatrix(rotateMatrix);
            }
        });
        rotateAnimator.start();
    }

    /**
     * Decodes, scales and shows the image; rootView must already have a height for the scale.
     */
    private void loadBitmap() {
        bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.pic_send);
        scaleBitmap();
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Makes a filtered, scaled copy, recycles the decoded original and records the copy's size.
     */
    private void scaleBitmap() {
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        // 缩放bitmap
        Matrix bitmapMatrix = new Matrix();
        // The scaled width becomes the layout height: layout height 900 and bitmap 450 wide give
        // rate 2.0.
        float rate = (float) rootView.getHeight() / bitmapWidth;// 缩放系数
        bitmapMatrix.postScale(rate, rate);
        Bitmap tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), bitmapMatrix, true);
        bitmap.recycle();
        bitmap = tmpBitmap;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
    }

    /**
     * Must run after layout, since the scale and the margins read the layout's size.
     */
    public void initBitmap() {
        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        loadBitmap();
        // Negative margins centre the resized view: a bitmap 1200 wide in a layout 1080 wide gives
        // left -60.
        int left = -(bitmapWidth - rootView.getWidth()) / 2;
        // A square image scaled to width 1920 in a layout 1920 tall gives top 0.
        int top = -(bitmapHeight - rootView.getHeight()) / 2;
        imageParams.leftMargin = left;
        imageParams.topMargin = top;
        imageParams.width = bitmapWidth;
        imageParams.height = bitmapHeight;
        imageView.setLayoutParams(imageParams);
        // Set only after the view has its new size and margins.
        bitmapLoaded = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the same layout and image view ids as the rotate screen.
        rootView = inflater.inflate(R.layout.fragment_rotate, null);
        imageView = rootView.findViewById(R.id.iv_rotate);

        // Handles the first load, once the view has a size, then removes itself.
        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                try {
                    if (!bitmapLoaded) {
                        initBitmap();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bitmapLoaded) {
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });
        return rootView;
    }

    /**
     * Hiding frees the shown bitmap and stops the spin.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            // The cast expects the drawable set by setImageBitmap.
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            drawable.getBitmap().recycle();
            if (rotateAnimator != null && rotateAnimator.isRunning()) {
                rotateAnimator.end();
                rotateAnimator = null;
            }
            bitmapLoaded = false;
            System.gc();
        } else {
            // showFragment loads immediately, using the size the layout kept from its last
            // layout pass.
            showFragment();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        // Only the animator is restarted here; the bitmap comes from the pre-draw listener or from
        // showFragment.
        if (rotateAnimator == null) {
            startRotation(1500);
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        // Nulling it lets onResume start a fresh animator.
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.end();
            rotateAnimator = null;
        }
        super.onStop();
    }

    /**
     * Reloads without checking bitmapLoaded, then starts the spin only if no animator exists.
     */
    public void showFragment() {
        initBitmap();
        if (rotateAnimator == null) {
            startRotation(1500);
        }
    }
}
