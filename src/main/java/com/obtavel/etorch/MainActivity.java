/*
 * Switches between five effect fragments in one container, one per button. Entry i of buttonIds
 * and entry i of fragments belong together, and a click is matched to its fragment by that index.
 * onCreate wires every button, then shows effect 0. showEffect builds one transaction that hides
 * the current fragment and shows or adds the new one, and shownIndex records which is current.
 */
package com.obtavel.etorch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.obtavel.etorch.fragment.ColorScreenFragment;
import com.obtavel.etorch.fragment.NihongFragment;
import com.obtavel.etorch.fragment.RotateFragment;
import com.obtavel.etorch.fragment.SendFragment;
import com.obtavel.etorch.fragment.SunFragment;

/**
 * Hosts the five effects in one container. The fragments stay added once shown and are switched
 * with hide/show, so each one's onHiddenChanged frees or reloads its bitmaps.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Must keep the same order and length as fragments, since onClick turns a button's position
     * here into the fragment index.
     */
    int[] buttonIds = {R.id.btn_color_screen, R.id.btn_nihong, R.id.btn_rotate, R.id.btn_send, R.id.btn_sun};
    Fragment[] fragments = {new ColorScreenFragment(), new NihongFragment(), new RotateFragment(),
            new SendFragment(), new SunFragment()};
    /**
     * -1 means nothing is shown yet, so the first showEffect call has nothing to hide.
     */
    int shownIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int buttonId : buttonIds) {
            findViewById(buttonId).setOnClickListener(this);
        }
        showEffect(0);
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < buttonIds.length; i++) {
            if (buttonIds[i] == view.getId()) {
                showEffect(i);
            }
        }
    }

    void showEffect(int index) {
        // Tapping the current effect's button leaves the shown fragment and its loaded bitmaps
        // untouched.
        if (index == shownIndex) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (shownIndex >= 0) {
            transaction.hide(fragments[shownIndex]);
        }
        // A fragment is added to fl_content on its first showing only; afterwards it is only shown
        // again.
        if (fragments[index].isAdded()) {
            transaction.show(fragments[index]);
        } else {
            transaction.add(R.id.fl_content, fragments[index]);
        }
        transaction.commit();
        // Set straight after commit, so a tap that arrives before the transaction has run already
        // compares against the new index.
        shownIndex = index;
    }
}
