package com.galravik.unitedkingdomradio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every station screen. It sets the subclass's layout and installs its toolbar as the action bar
 * before the subclass looks up its views, goes Up to the parent screen, hands the toolbar colours on once the
 * subclass is created, and loads the ad once more after creation.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether one of an activity's parent screens is part of this app. Stations keep one in a static
     * field, so the answer is worked out once per station.
     */
    public static class ParentChecker {
        private Boolean reachable;

        /** The style tag is the same at every caller and changes nothing. */
        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                reachable = activity.findParentComponent() != null;
            }
            return reachable;
        }
    }

    /** Sets the screen's layout; it must hold a Toolbar with id toolbar when isToolbarEnabled(). */
    protected abstract void setContentView();

    /** The class names of the screens this one may go Up to, first match wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** The toolbar's colour and its text colour; -1 where there is none (the theme's colours apply). */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called once, after the screen is created, to load the ad again. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(this);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is computed from a header image, so the theme's colours stand.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    public void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Finishes a subclass's options menu, which the subclass has already inflated into the menu; the result
     * is the activity's result. The flag is false at every caller and changes nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = findParentComponent();
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first of the parent class names that is an activity of this app, null if none is. */
    private ComponentName findParentComponent() {
        String[] names = getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            ComponentName component = new ComponentName(this, name);
            try {
                getPackageManager().getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app; try the next one
            }
        }
        return null;
    }
}
