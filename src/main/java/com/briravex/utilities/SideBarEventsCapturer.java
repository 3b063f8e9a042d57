/*
 * Tracks whether a navigation drawer is open and keeps the activity title, the options menu and an
 * optional listener in step with it. The drawer callbacks flip iOpened, set the matching title,
 * invalidate the menu, notify the listener and resync the toggle icon. The title setters apply a
 * new title at once only when it matches the current state.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

public class SideBarEventsCapturer extends ActionBarDrawerToggle {

    private final Activity iActivity;
    private final DrawerLayout iDrawerLayout;
    private boolean iOpened = false;
    /**
     * Edge that show() opens; LEFT until setGravity changes it.
     */
    private int iGravity = Gravity.LEFT;
    private String iOpenedTitle, iClosedTitle;
    private OnSideBarStateChangedListener iStateChangedListener;

    public SideBarEventsCapturer(Activity activity, DrawerLayout drawerLayout, int openedTitleResourceId, int closedTitleResourceId, OnSideBarStateChangedListener state_changed_listener) {
        super(activity, drawerLayout, openedTitleResourceId, closedTitleResourceId);
        iActivity = activity;
        iOpenedTitle = activity.getString(openedTitleResourceId);
        iClosedTitle = activity.getString(closedTitleResourceId);
        iDrawerLayout = drawerLayout;
        iStateChangedListener = state_changed_listener;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        iOpened = false;
        iActivity.setTitle(iClosedTitle);
        iActivity.invalidateOptionsMenu();
        if (iStateChangedListener != null) iStateChangedListener.onSideBarStateChanged(false);
        // Resyncs the toggle indicator with the drawer state after the title and menu have
        // changed.
        syncState();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        iOpened = true;
        iActivity.setTitle(iOpenedTitle);
        iActivity.invalidateOptionsMenu();
        if (iStateChangedListener != null) iStateChangedListener.onSideBarStateChanged(true);
        syncState();
    }

    public void show() {
        iDrawerLayout.openDrawer(iGravity);
    }

    public void hide() {
        // Closes every drawer in the layout, not only the one set by gravity.
        iDrawerLayout.closeDrawers();
    }

    /**
     * Reflects only the open and close callbacks received so far; it starts as false.
     */
    public boolean isOpened() {
        return iOpened;
    }

    public void setGravity(int gravity) {
        iGravity = gravity;
    }

    public void setOpenedTitle(String title) {
        iOpenedTitle = title;
        if (iOpened) iActivity.setTitle(title);
    }

    public void setClosedTitle(String title) {
        iClosedTitle = title;
        if (! iOpened) iActivity.setTitle(title);
    }

    public interface OnSideBarStateChangedListener {
        void onSideBarStateChanged(boolean opened);
    }
}
