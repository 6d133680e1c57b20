/*
 * Hosts two fragments in one container and switches tabs by hiding one fragment and showing the
 * other, so neither is rebuilt on a switch. onCreate adds both only on first creation. After a
 * recreation the fragment manager restores them, and they are found again by their tags.
 */
package com.app.citycabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.app.fragments.HomeFrag;
import com.app.fragments.MoreFrag;

/**
 * The signed-in driver's main screen: a Home tab (map, duty and trips) and a More tab.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    private Fragment homeFrag, moreFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        homeFrag = getSupportFragmentManager().findFragmentByTag("home");
        moreFrag = getSupportFragmentManager().findFragmentByTag("more");
        // homeFrag is null only when nothing was restored, so both fragments are added once, with
        // More hidden.
        if (homeFrag == null) {
            homeFrag = new HomeFrag();
            moreFrag = new MoreFrag();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, homeFrag, "home")
                    .add(R.id.main_container, moreFrag, "more")
                    .hide(moreFrag)
                    .commit();
        }
        findViewById(R.id.tab_home).setOnClickListener(this);
        findViewById(R.id.tab_more).setOnClickListener(this);
        // Takes the Home tab state from the restored visibility instead of assuming Home is
        // showing.
        findViewById(R.id.tab_home).setSelected(!homeFrag.isHidden());
    }

    @Override
    public void onClick(View v) {
        // Any click that does not come from the Home tab shows More.
        boolean home = v.getId() == R.id.tab_home;
        getSupportFragmentManager().beginTransaction()
                .show(home ? homeFrag : moreFrag)
                .hide(home ? moreFrag : homeFrag)
                .commit();
        findViewById(R.id.tab_home).setSelected(home);
        findViewById(R.id.tab_more).setSelected(!home);
    }
}
