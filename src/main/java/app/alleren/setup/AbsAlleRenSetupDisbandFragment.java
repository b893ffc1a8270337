package app.alleren.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.alleren.setup2.SpeakerSelectionViewModel;
import app.setup3.SetupState;
import app.ui.BaseFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;

/**
 * Abstract Class for Home Theater Setup Disband Fragments
 */
public abstract class AbsAlleRenSetupDisbandFragment extends BaseFragment
{
    /**
     * Setup-wide ViewModel
     */
    protected SetupState setupViewModel;

    /**
     * {@link SpeakerSelectionViewModel} obtained from the activity.
     */
    private SpeakerSelectionViewModel theaterViewModel;

    /**
     * {@link ProgressBar} used for loading messages.
     */
    public ProgressBar progressBar;

    /**
     * {@link TextView} used to display the message.
     */
    public TextView messageText;

    @Override
    protected boolean getOffset2()
    {
        return true;
    }

    @Override
    protected boolean getLocalBroadcastManager()
    {
        return false;
    }

    @Override
    protected String getStartAction()
    {
        return "AbsAlleRenSetupDisbandFragment";
    }

    @Override
    protected int getSavedResultSet()
    {
        return StringIds.home_theater_setup;
    }

    /**
     * @return the theme resource to use.
     */
    @Override
    protected int getStyleResId()
    {
        return ResourceIdsSetSeven.theme_home_theater;
    }

    /**
     * @return empty string for title.
     */
    @Override
    protected CharSequence getActionBarTitle()
    {
        return "";
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false; the container attaches the returned view.
        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIdsSetOne.fragment_home_theater_disband_progress, container, false);

        progressBar = v.findViewById(ViewIds.progress_bar);
        messageText = v.findViewById(ViewIds.message_text);

        // Must be assigned before bindMessage, which uses it when an animation is given.
        this.animationView = v.findViewById(ViewIds.animation_view);

        bindMessage();

        return v;
    }

    /**
     * Callback for getting the animation from a subclass.
     *
     * @return res id of animation, 0 for none.
     */
    protected abstract int getAnimationResId();

    /**
     * @return Blank message.
     */
    protected String getMessage()
    {
        return "";
    }

    private LottieAnimationView animationView;

    private void bindMessage()
    {
        messageText.setText(getMessage());
        // getAnimationResId is called twice here, so it should return the same value each time.
        if (getAnimationResId() != 0 && "raw".equals(getResources().getResourceTypeName(getAnimationResId())))
        {
            animationView.setAnimation(getAnimationResId());
        }
        else if (getAnimationResId() != 0)
        {
            // A drawable is no animation: it is shown as it is.
            animationView.setImageResource(getAnimationResId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the initial view model.
        if (getActivity() != null)
        {
            // setupViewModel is taken from this just below, so the fragment must already have an
            // activity at this point.
            theaterViewModel = androidx.lifecycle.ViewModelProviders.of(getActivity()).get(SpeakerSelectionViewModel.class);
        }

        // Set the setup view model from the theater view model so we can access it.
        setupViewModel = theaterViewModel.getSelectionState();
    }
}
