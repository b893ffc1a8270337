/*
 * Builds the content view shared by the source browser fragments. It inflates a shell layout,
 * places an optional module layout inside it, and binds a NowPlayingView to the shell with this
 * fragment as its callbacks. Subclasses choose the module layout through getModuleLayoutResId, and
 * panel callbacks and artwork are delegated to static helpers that receive this fragment.
 */
package com.solrovia.garrabex.speaker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;

import app.ui.BaseFragment;

/**
 * Base fragment that inflates an optional module layout and binds a {@link NowPlayingView}.
 */
public abstract class SourceBrowserFragmentBase extends BaseFragment implements ZonePanel.PanelCallback, NowPlayingView.NowPlayingCallbacks {

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = getLayoutInflater().inflate(ResourceIdsSetOne.moduleFragmentShell, container, false);
        // The module layout is inflated into the shell before the NowPlayingView is created and
        // binds its views.
        inflateModuleLayout(getLayoutInflater(), fragmentView);
        NowPlayingView nowPlayingView = new NowPlayingView(context, fragmentView, this);
        nowPlayingView.bindViews();
        // Passes true only when the active zone's type is CRITICAL_LISTENING_ZONE.
        nowPlayingView.resetAppearance(ZoneModuleStore.getInstance().getZoneType(ZoneModuleStore.zoneModuleKey(ApplicationSingleton.getInstance().getActiveZone())) == ZoneModule.ZoneType.CRITICAL_LISTENING_ZONE);

        return fragmentView;
    }

    /**
     * Inflates the optional module layout into the fragment view; -1 means there is none.
     */
    private void inflateModuleLayout(LayoutInflater inflater, View fragmentView) {
        ViewGroup moduleLayout = (ViewGroup) fragmentView.findViewById(ViewIds.moduleLayoutContainer);
        int resourceId = getModuleLayoutResId();
        if (resourceId != -1) {
            // Because a non-null root is given, the inflated module views are attached as children
            // of the container.
            inflater.inflate(resourceId, moduleLayout);
        }
    }

    /**
     * Returns the module layout resource id, or -1 for none.
     */
    protected abstract int getModuleLayoutResId();

    // PanelCallback methods

    @Override
    public void onPanelShown() {
        // Each panel callback passes this fragment to the matching stub helper.
        PanelCallbackStubs.onPanelShownStub(this);
    }

    @Override
    public void onPanelExpanded() {
        PanelCallbackStubs.onPanelExpandedStub(this);
    }

    @Override
    public void onPanelCollapsed() {
        PanelCallbackStubs.onPanelCollapsedStub(this);
    }

    // NowPlayingCallbacks methods

    @Override
    public Drawable getArtwork() {
        return ZoneDrawableHelper.getDefaultDrawable(this);
    }
}
