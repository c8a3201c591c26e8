/*
 * Inflates aiong_layout with no parent and looks up its two views once, so callers reach them as
 * fields and attach getRoot() themselves.
 */
package com.calletro.arcsurfvpn.free.databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.calletro.arcsurfvpn.free.R;

/**
 * View binding of layout aiong_layout, written by hand since no Gradle build generates it.
 */
public final class AiongLayoutBinding {
    private final View rootView;
    public final View contentView;
    public final View controlsPanel;

    private AiongLayoutBinding(View rootView) {
        this.rootView = rootView;
        // findViewById gives null when the layout has no view with that id, so either field may be
        // null.
        this.contentView = rootView.findViewById(R.id.contentView);
        this.controlsPanel = rootView.findViewById(R.id.controlsPanel);
    }

    public View getRoot() {
        return rootView;
    }

    public static AiongLayoutBinding inflate(LayoutInflater inflater) {
        return new AiongLayoutBinding(inflater.inflate(R.layout.aiong_layout, null, false));
    }
}
