package com.tortaFen;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, makes its Toolbar the action bar, offers Up
 * to a parent screen and hands the toolbar colours to the screen once they are known.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Colour ints are ARGB, so opaque white (0xFFFFFFFF) also equals -1. A toolbar with that
     * background is reported as NO_COLOR and gets no foreground colour.
     */
    protected static final int NO_COLOR = -1;

    /** Sets the screen's layout; called first in onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** The class names of the screens Up may return to, the first that exists wins. */
    public abstract String[] getParentClassNamesArray();

    /** Gets the toolbar's background colour and the colour drawn on it, NO_COLOR when unknown. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int toolbarForegroundColor);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled())
        {
            // The toolbar can only be found after setContentView(), which is why the layout is set
            // first. Without R.id.toolbar no action bar is set here.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                // The Up arrow shows only when a parent class loads, matching the check in
                // onOptionsItemSelected.
                if ((actionBar != null) && isParentReachable())
                    actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The screen has built its views by now, so it can colour them.
        int toolbarColor = NO_COLOR;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && (toolbar != null))
        {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable)
                toolbarColor = ((ColorDrawable) background).getColor();
        }

        // The foreground colour is only derived from a known background; otherwise both arguments
        // are NO_COLOR.
        onToolbarSwatchReady(toolbarColor,
                (toolbarColor == NO_COLOR) ? NO_COLOR : ThemeUtils.getForegroundColor(toolbarColor));

        // Ads load once start-up is over.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                // The post runs on a later pass of the message queue, so a screen already
                // finishing by then skips the ad load.
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int titleRes)
    {
        // Falls back to the window title when there is no support action bar, as when the toolbar
        // is disabled or absent.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleRes);
        else
            setTitle(titleRes);
    }

    /**
     * Called last by a screen's onCreateOptionsMenu(Menu) once its own items are in the menu;
     * addSharedItems asks for the base's items, which this app does not have.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addSharedItems)
    {
        // menuInflater and addSharedItems are not used; the result is the platform's default.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if ((item.getItemId() == android.R.id.home) && isParentReachable())
        {
            Class<?> parentClass = ParentChecker.findParentClass(this);
            if (parentClass != null)
            {
                Intent intent = new Intent(this, parentClass);
                // CLEAR_TOP brings back an existing parent instance and closes the screens above
                // it, instead of stacking a new copy. finish() then closes this screen in either
                // case.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go Up to: one of its parent class names is a class of
     * the app.
     */
    public static class ParentChecker
    {
        /** style names the screen's theme family; screens of every style find their parent alike. */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            return findParentClass(activity) != null;
        }

        /**
         * Returns the first listed class that loads. Returns null for a null or empty array, or
         * when none of the names loads. Only ClassNotFoundException is skipped; other errors from
         * Class.forName propagate.
         */
        static Class<?> findParentClass(AndromoActivity activity)
        {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null)
            {
                for (String className : classNames)
                {
                    try
                    {
                        return Class.forName(className);
                    } catch (ClassNotFoundException e)
                    {
                        // not part of this app: try the next one
                    }
                }
            }
            return null;
        }
    }
}
