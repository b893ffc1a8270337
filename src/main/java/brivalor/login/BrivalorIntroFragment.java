/*
 * Shows the BRIVALOR introductory landing page and sends the user on to login through a local
 * broadcast. While it is displayed, the action bar is made transparent, with an empty title and a
 * tinted up indicator. onDestroyView restores the plain background color. The inflated view is
 * kept in a field and returned again on later onCreateView calls, so the same view instance is
 * reused each time the fragment's view is recreated.
 */
package brivalor.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Fragment that displays the BRIVALOR introductory landing page.
 */
public class BrivalorIntroFragment extends Fragment {

    /**
     * Obtained in onAttach and used by the login button's listener.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Survives onDestroyView, so the view built on first inflation is reused instead of being
     * inflated again.
     */
    private View cachedView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        configureButtons();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcaster = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Get the support action bar and configure the overlay
        ActionBar supportActionBar = ((AppCompatActivity) getActivity())
                .getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle("");
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            // The up indicator icon is combined with the color resolved from the activity theme's
            // upIndicatorColorAttr.
            supportActionBar.setHomeAsUpIndicator(ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(getActivity(), AttrIds2.upIndicatorColorAttr), ResourceIds.upIndicatorIcon));
            // The main and stacked backgrounds are both made transparent, so the page content
            // shows through the action bar.
            supportActionBar.setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(inflater.getContext(), android.R.color.transparent)));
            supportActionBar.setStackedBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(inflater.getContext(), android.R.color.transparent)));
        }
        if (cachedView == null) {
            cachedView = inflater.inflate(ResourceIdsSetOne.introLayout, container, false);
        } else {
            // A view that still has a parent cannot be added to another ViewGroup, so the cached
            // view is detached from its old container first.
            if (cachedView.getParent() != null)
                ((ViewGroup) cachedView.getParent()).removeView(cachedView);
        }
        return cachedView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            // Only the main background is reset to actionBarColor. The stacked background stays
            // transparent.
            supportActionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), StringIds.actionBarColor)));
        }
    }

    private void configureButtons() {
        if (getView() != null) {
            // INVISIBLE hides the button but still keeps its space in the layout.
            View hiddenButton = (Button) getView().findViewById(ViewIds.hiddenButton);
            if (hiddenButton != null) {
                hiddenButton.setVisibility(View.INVISIBLE);
            }

            // When the view is reused from cachedView, this listener is set again on the same
            // button and replaces the earlier one.
            Button magicButton = getView().findViewById(ViewIds.loginButton);
            // When GarraBex is disabled, the login button gets no listener and tapping it does
            // nothing.
            if (!ApplicationSingleton.isGarraBexDisabled()) {
                magicButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Use local broadcast manager to send a message to the caller with the local login intent.
                        Intent intent = new Intent();
                        // The broadcast carries no extras. Any receiver registered for
                        // login_fragment decides what happens next.
                        intent.setAction("com.solrovia.garrabex.brivalor.login_fragment");
                        broadcaster.sendBroadcast(intent);
                    }
                });
            }

            ImageView logoImageView = getView().findViewById(ViewIds.logoImage);
            // Uses the app name as the logo's content description, so accessibility services
            // announce it.
            logoImageView.setContentDescription(getString(StringResourceIds.appName));
        }
    }
}
