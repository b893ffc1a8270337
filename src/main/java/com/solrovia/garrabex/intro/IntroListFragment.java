package com.solrovia.garrabex.intro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;

/**
 * Fragment class presenting the introduction screen and forwarding its button clicks to the host Activity.
 */
public class IntroListFragment extends Fragment {

    // Listener to communicate this Fragments actions with the respective Activity that uses it
    private IntroListFragmentListener introFragmentListener;

    /**
     * Host activities are expected to implement IntroListFragmentListener; the click handlers
     * below call the listener without a null check.
     */
    @Override
    public void onAttach(final Context context) {
        // Verify that the host activity implements the callback interface
        if (context instanceof IntroListFragmentListener) {
            // Set the instance of the Listener interface so we can communicate events that occur in this Fragment
            introFragmentListener = (IntroListFragmentListener) context;
        }

        super.onAttach(context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(ResourceIdsSetOne.V, container, false);

        view.findViewById(ViewIds.Y1).setOnClickListener(view1 -> onSkipClicked(view1));
        view.findViewById(ViewIds.l4).setOnClickListener(view1 -> onWhatsNewClicked(view1));

        return view;
    }

    /**
     * Skipping is handled by the host as finishing the intro.
     */
    private void onSkipClicked(final View view) {
        introFragmentListener.onIntroFinished();
    }

    private void onWhatsNewClicked(final View view) {
        introFragmentListener.onWhatsNewClicked();
    }

    /**
     * A callback interface that defines the communication to be performed with the Activity that uses this Fragment.
     */
    interface IntroListFragmentListener {
        void onIntroFinished();
        void onWhatsNewClicked();
    }
}
