package com.syrania.operamusicradio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the station screens: toolbar with title and up navigation to the dashboard, toolbar-coloured
 * menu icons, and the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Delay between onCreate and onDelayedAdLoad, 1000 ms. Ad loading therefore starts one second
     * after the screen is built, not during onCreate.
     */
    private static final long AD_DELAY_MILLIS = 1000L;

    /**
     * Decides, once per activity class, whether the activity can go up to its parent: it has a parent
     * activity, whose class list (the parent's screen) names it.
     */
    public static class ParentChecker {
        /**
         * Null until the first isReachable call. After that the stored answer is returned for
         * every activity passed in, so one checker must serve only one activity class.
         */
        private Boolean reachable;

        /**
         * layoutStyle takes no part in the answer.
         */
        public boolean isReachable(AndromoActivity activity, String layoutStyle) {
            if (reachable == null) {
                reachable = NavUtils.getParentActivityName(activity) != null
                        && Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
            }
            return reachable;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(this);
        // Subclasses supply the layout. When isToolbarEnabled is true the layout must contain
        // R.id.toolbar, because the action bar is dereferenced straight after.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posted, so it runs once the view hierarchy is attached. -1, -1 tells subclasses to use
        // the theme's own colours until real ones are known.
        getWindow().getDecorView().post(() -> onToolbarSwatchReady(-1, -1));
        getWindow().getDecorView().postDelayed(this::onDelayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so returning to the screen counts as another view.
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /**
     * Called once the toolbar's colours are known: the swatch behind it and its text colour, -1 for the
     * theme's own.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Called a moment after the screen is created, when ads may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends the screens' onCreateOptionsMenu: with tintIcons, the icons take the toolbar's text colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // 0 means the theme has no toolbar_theme attribute, and the icons are then left as they
        // are.
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (tintIcons && theme != 0) {
            int color = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, theme));
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getIcon() != null) {
                    // mutate() keeps the tint from spreading to other users of the same drawable
                    // resource.
                    item.getIcon().mutate().setTint(color);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // CLEAR_TOP brings back an existing parent instead of stacking a new copy, and
            // finish() then drops this screen. Up is only offered when isParentReachable found a
            // parent, which getParentActivityIntent needs.
            startActivity(NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
