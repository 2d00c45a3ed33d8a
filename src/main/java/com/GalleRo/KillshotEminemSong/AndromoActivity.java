package com.GalleRo.KillshotEminemSong;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content, sets up its toolbar and offers Up
 * to the parent screen that the subclass names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView();
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (this.isToolbarEnabled() && toolbar != null) {
            this.setSupportActionBar(toolbar);
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null && this.isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // The swatch is ready once the subclass has built its views (the audio screen inflates
        // its controls in onCreate). -1 for the text colour lets the subclass take it from the
        // toolbar theme.
        if (this.isToolbarEnabled() && this.findViewById(R.id.toolbar) != null) {
            this.onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(this.getTitle());
    }

    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        this.setTitle(resId);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(resId);
        }
    }

    /** Lets a subclass that has inflated its own menu finish through the base class. */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflateOwn) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home && this.isParentReachable()) {
            for (String className : this.getParentClassNamesArray()) {
                try {
                    Intent intent = new Intent(this, Class.forName(className));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    this.startActivity(intent);
                    this.finish();
                    return true;
                } catch (ClassNotFoundException e) {
                    // The next name in the array is tried.
                }
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /** Tells whether the activity runs under the theme whose name holds the given word. */
    public static class ThemeHelper {
        public boolean usesTheme(Activity activity, String themeWord) {
            try {
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase().contains(themeWord);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /** Up is offered when the screen's theme is the one named. */
    public static class ParentChecker extends ThemeHelper {
        public boolean isReachable(Activity activity, String themeWord) {
            return this.usesTheme(activity, themeWord);
        }
    }
}
