package com.appyet.context;

import com.appyet.context.Constants.ViewType;

/** Keeps the kind of view that is on screen. */
public class ViewTracker {
    public ViewType currentView;

    public void setCurrentView(ViewType viewType) {
        currentView = viewType;
    }
}
