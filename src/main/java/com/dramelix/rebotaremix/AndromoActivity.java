package com.dramelix.rebotaremix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether a context's theme is of a named kind, e.g. "material".
     */
    public static class ThemeChecker {
        public ThemeChecker() {
        }

        /**
         * True when the entry name of ctx's theme (the activity's own, else the application's)
         * contains themeName, in any case.
         */
        public boolean matchesTheme(Context ctx, String themeName) {
            int themeResId = 0;

            if(ctx instanceof android.app.Activity) {
                try {
                    themeResId = ctx.getPackageManager().getActivityInfo(
                            new ComponentName(ctx, ctx.getClass()), 0).getThemeResource();
                } catch(PackageManager.NameNotFoundException e) {
                    themeResId = 0;
                }
            }
            if(themeResId == 0) {
                themeResId = ctx.getApplicationInfo().theme;
            }
            if(themeResId == 0) {
                return false;
            }

            String name = ctx.getResources().getResourceEntryName(themeResId);

            return name.toLowerCase().contains(themeName.toLowerCase());
        }
    }

    /**
     * Sets the content view, then shows the action bar as the hooks ask. The subclass finds its
     * views right after this returns.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView();

        ActionBar bar = getSupportActionBar();

        if(bar != null) {
            if(isToolbarEnabled()) {
                bar.show();
            } else {
                bar.hide();
            }
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        if(getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
    }

    /**
     * Posts the one delayed ad load.
     */
    @Override
    protected void onPostCreate(Bundle b) {
        super.onPostCreate(b);
        new Handler(Looper.getMainLooper()).post(() -> onDelayedAdLoad());
    }

    /**
     * Each activity sets its layout here.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True shows the Up arrow.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names of the activities Up may go to; the first one that exists is used.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * A detail activity goes Up by finishing.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        if(i.getItemId() == android.R.id.home) {
            if(!isDetailActivity()) {
                for(String name : getParentClassNamesArray()) {
                    try {
                        Intent intent = new Intent(this, Class.forName(name));

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;
                    } catch(ClassNotFoundException e) {
                        // Try the next name.
                    }
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(i);
    }

    /**
     * True tints the status bar with colorPrimaryDark.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * No analytics exists; the base never reads this.
     */
    protected String getActivityTitleForAnalytics() {
        return null;
    }

    /**
     * No analytics exists; the base never reads this.
     */
    protected String getActivityTypeForAnalytics() {
        return null;
    }

    /**
     * -1 means no colour. The base has no swatch source and never calls it.
     */
    protected void onToolbarSwatchReady(int swatchColor, int color) {
    }

    /**
     * Called once, posted from onPostCreate.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Adds no items; flag is unused.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }
}
