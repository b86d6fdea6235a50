/*
 * Runs the app under Robolectric with the choreographer paused, and moves time forward only
 * through run, which idles the main looper in 5 ms steps. Each test therefore decides exactly how
 * much animation and timer time passes. Tests tap buttons through tap and then check fragment
 * visibility, backgrounds, bitmaps and image matrices. The helpers angle and turn read a rotation
 * out of an image matrix. assertScaledAndCentred, assertCentreStays and assertStill check the size
 * and placement of an image and whether its matrix is moving.
 */
package com.obtavel.etorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** Drives the app as a user would: through MainActivity's buttons and the main looper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Ties frame callbacks to the looper clock that run advances, so measured angles depend on
        // elapsed time only.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets the first transaction commit and the colour effect start before any assertion.
        run(100);
    }

    @Test
    public void opensOnColourAndSwitchesByHidingAndShowing() {
        assertTrue(activity.fragments[0].isVisible());
        // Only effect 0 is added at start; rotate's fragment does not exist in the container until
        // its button is tapped.
        assertFalse(activity.fragments[2].isAdded());

        tap(R.id.btn_rotate);
        assertTrue(activity.fragments[0].isHidden());
        assertTrue(activity.fragments[2].isVisible());
        Bitmap bitmap = bitmap(image(2, R.id.iv_rotate));

        // A second tap on the shown effect must keep the same, unrecycled bitmap.
        tap(R.id.btn_rotate);
        assertTrue(activity.fragments[2].isVisible());
        assertSame(bitmap, bitmap(image(2, R.id.iv_rotate)));
        assertFalse(bitmap.isRecycled());
    }

    @Test
    public void colourScreenCyclesFromTheSecondColourEvery500ms() {
        View root = activity.fragments[0].getView();
        // The first colour is checked at once, then one colour after each 500 ms, five checks over
        // 2 s.
        for (String color : new String[] {"#B6E616", "#E68415", "#DB15E6", "#11E6D0", "#10E622"}) {
            assertEquals(Color.parseColor(color), ((ColorDrawable) root.getBackground()).getColor());
            run(500);
        }
    }

    @Test
    public void neonAlternatesItsTwoImagesStartingWithNihongcolor() {
        tap(R.id.btn_nihong);
        ImageView neon = image(1, R.id.iv_nihong);
        for (int frame : new int[] {R.mipmap.nihongcolor, R.mipmap.nihong_yellow, R.mipmap.nihongcolor}) {
            assertTrue(bitmap(neon).sameAs(BitmapFactory.decodeResource(activity.getResources(), frame)));
            run(500);
        }
    }

    @Test
    public void colourAndNeonStopChangingOnceTheActivityIsDestroyed() {
        View root = activity.fragments[0].getView();
        tap(R.id.btn_nihong);
        ImageView neon = image(1, R.id.iv_nihong);
        // Snapshots are taken after destroy and compared 1 s later, so any timer still running
        // would show up as a change.
        controller.pause().stop().destroy();
        int color = ((ColorDrawable) root.getBackground()).getColor();
        Drawable frame = neon.getDrawable();
        run(1000);
        assertEquals(color, ((ColorDrawable) root.getBackground()).getColor());
        assertSame(frame, neon.getDrawable());
    }

    @Test
    public void rotateSpinsOneTurnPer1500msAndReloadsAfterHiding() {
        tap(R.id.btn_rotate);
        assertSpinsAfterHidingAndShowing(R.id.btn_rotate, 2, image(2, R.id.iv_rotate));
    }

    @Test
    public void sendSpinsOneTurnPer1500msAndReloadsAfterHiding() {
        tap(R.id.btn_send);
        assertSpinsAfterHidingAndShowing(R.id.btn_send, 3, image(3, R.id.iv_rotate));
    }

    @Test
    public void sunTurnsBothImagesOppositeWaysAboutTheirOwnCentres() {
        tap(R.id.btn_sun);
        ImageView top = image(4, R.id.iv_sun_top);
        ImageView bottom = image(4, R.id.iv_sun_bottom);
        assertScaledAndCentred(top);
        assertScaledAndCentred(bottom);
        assertNotEquals(bitmap(top).getHeight(), bitmap(bottom).getHeight());
        assertSunTurns(top, bottom);
        assertCentreStays(top);
        assertCentreStays(bottom);

        controller.pause().stop();
        assertStill(top);
        controller.start().resume();
        assertSunTurns(top, bottom);

        Bitmap topBitmap = bitmap(top);
        Bitmap bottomBitmap = bitmap(bottom);
        tap(R.id.btn_color_screen);
        assertTrue(topBitmap.isRecycled());
        assertTrue(bottomBitmap.isRecycled());
        assertStill(top);
        assertStill(bottom);

        tap(R.id.btn_sun);
        assertFalse(bitmap(top).isRecycled());
        assertFalse(bitmap(bottom).isRecycled());
        assertScaledAndCentred(top);
        assertScaledAndCentred(bottom);
        assertSunTurns(top, bottom);
    }

    /** In 1.5 s, a tenth of a 15 s turn: the top one way, the bottom the other. */
    private void assertSunTurns(ImageView top, ImageView bottom) {
        float topAngle = angle(top);
        float bottomAngle = angle(bottom);
        run(1500);
        // A tenth of a turn is 360 / 10 = 36 degrees, allowed to be off by 3.
        assertEquals(36, turn(topAngle, angle(top)), 3);
        assertEquals(-36, turn(bottomAngle, angle(bottom)), 3);
    }

    private void assertSpinsAfterHidingAndShowing(int button, int index, ImageView view) {
        assertScaledAndCentred(view);
        float angle = angle(view);
        // 375 ms is a quarter of 1500 ms, so a quarter turn of 90 degrees is expected, within 6.
        run(375);
        assertEquals(90, turn(angle, angle(view)), 6);
        assertCentreStays(view);

        Bitmap bitmap = bitmap(view);
        // Hiding recycles the bitmap but leaves it set on the view, and the matrix must stop
        // changing.
        tap(R.id.btn_color_screen);
        assertTrue(activity.fragments[index].isHidden());
        assertTrue(bitmap.isRecycled());
        assertStill(view);
        assertSame(bitmap, bitmap(view));

        tap(button);
        // Showing again loads a fresh bitmap rather than reusing the recycled one.
        assertNotSame(bitmap, bitmap(view));
        assertFalse(bitmap(view).isRecycled());
        assertScaledAndCentred(view);

        // Pausing and stopping the activity freezes the spin; after resuming, it continues at the
        // same rate.
        controller.pause().stop();
        assertStill(view);
        controller.start().resume();
        angle = angle(view);
        run(375);
        assertEquals(90, turn(angle, angle(view)), 6);
    }

    /** The bitmap's width equals the effect's height; the view is sized to it and centred. */
    private void assertScaledAndCentred(ImageView view) {
        View root = (View) view.getParent();
        Bitmap bitmap = bitmap(view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The bitmap is scaled so that its width matches the effect's height.
        assertEquals(root.getHeight(), bitmap.getWidth());
        assertEquals(bitmap.getWidth(), params.width);
        assertEquals(bitmap.getHeight(), params.height);
        assertEquals(root.getWidth() / 2f, view.getLeft() + bitmap.getWidth() / 2f, 1);
        assertEquals(root.getHeight() / 2f, view.getTop() + bitmap.getHeight() / 2f, 1);
    }

    private void assertCentreStays(ImageView view) {
        Bitmap bitmap = bitmap(view);
        float[] centre = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
        // Passes the bitmap's centre through the image matrix; a rotation about that centre maps
        // it to itself, within 2 px.
        view.getImageMatrix().mapPoints(centre);
        assertEquals(bitmap.getWidth() / 2f, centre[0], 2);
        assertEquals(bitmap.getHeight() / 2f, centre[1], 2);
    }

    private void assertStill(ImageView view) {
        // Copies the matrix so the check compares against the values from before the 500 ms.
        Matrix matrix = new Matrix(view.getImageMatrix());
        run(500);
        assertEquals(matrix, view.getImageMatrix());
    }

    private static float angle(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // For a rotation, MSKEW_Y holds the sine and MSCALE_X the cosine, each times any uniform
        // scale, so atan2 cancels the scale. For example, 90 degrees gives sine 1 and cosine 0, so
        // the result is 90.
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    /** The turn from one angle to another, between -180 and 180 degrees. */
    private static float turn(float from, float to) {
        // The angles come from atan2 and lie in -180 to 180, so the sum before % is at least 180
        // and stays positive. For example, from 170 to -170: -170 - 170 + 540 = 200, 200 % 360 =
        // 200, minus 180 gives 20.
        return (to - from + 540) % 360 - 180;
    }

    private ImageView image(int index, int id) {
        return activity.fragments[index].getView().findViewById(id);
    }

    private static Bitmap bitmap(ImageView view) {
        // Works only while the view holds a BitmapDrawable, which all the effect images checked
        // here do.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private void tap(int button) {
        activity.findViewById(button).performClick();
        // 100 ms lets the transaction commit and the newly shown fragment load and lay out.
        run(100);
    }

    /** Runs the main looper in 5 ms steps, so that each frame and message runs on time. */
    static void run(long millis) {
        // A length that is not a multiple of 5 rounds up, so run(7) idles twice, 10 ms in all.
        for (long step = 0; step < millis; step += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }
}
