package app.alleren.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.BaseFragment;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;

/**
 * Abstract Class for Home Theater Setup instructions fragments
 */
public class AbsAlleRenSetupInstructionsFragment extends BaseFragment
{
    /**
     * {@link ImageView} used for the instructions graphics
     */
    private ImageView speakerImage;

    /**
     * {@link TextView} for the subtitle of the fragment that comes from the implementing class.
     */
    private TextView titleText;

    /**
     * {@link Button} for the primary button that comes from the implementing class.
     */
    private Button primaryButton;

    /**
     * {@link Button} for the secondary button that comes from the implementing class.
     */
    private Button secondaryButton;

    /**
     * Sets up the view properties that come from the implementing class on view creation.
     *
     */
    private void bindViews()
    {
        // Defaults are image resource 0 and an empty subtitle, for subclasses that override
        // neither.
        speakerImage.setImageResource(getImageResId());
        titleText.setText(getSubtitle());

        // Buttons are only made visible and wired when enabled. Nothing here hides them, so their
        // default visibility comes from the layout.
        if (hasPrimaryButton())
        {
            primaryButton.setVisibility(View.VISIBLE);
            primaryButton.setOnClickListener(this::onPrimaryClick);
        }

        if (hasSecondaryButton())
        {
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setOnClickListener(this::onSecondaryClick);
        }
    }

    /**
     * {@link View.OnClickListener}
     *
     * onClick for primary button, utilized moreso in child classes.
     *
     * @param v {@link View}
     */
    private void onPrimaryClick(View v)
    {
        // Forwards to a hook that does nothing unless a subclass overrides it.
        onPrimaryAction();
    }

    /**
     * {@link View.OnClickListener}
     *
     * onClick for secondary button, utilized moreso in child classes.
     *
     * @param v {@link View}
     */
    private void onSecondaryClick(View v)
    {
        onSecondaryAction();
    }

    /**
     * @return whether or not the implementation has the secondary button enabled.
     */
    protected boolean hasSecondaryButton()
    {
        return false;
    }

    /**
     * @return whether or not the implementation has the primary button enabled.
     */
    protected boolean hasPrimaryButton()
    {
        return false;
    }

    /**
     * Action for when the secondary button is clicked.
     */
    protected void onSecondaryAction()
    {

    }

    /**
     * Action for when the primary button is clicked.
     */
    protected void onPrimaryAction()
    {

    }

    /**
     * @return resource id of image.
     */
    protected int getImageResId()
    {
        return 0;
    }

    /**
     * @return subtitle text.
     */
    protected String getSubtitle()
    {
        return "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected String getStartAction()
    {
        return "AbsAlleRenSetupInstructions";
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

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState)
    {
        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIdsSetOne.fragment_home_theater_instructions, container, false);

        speakerImage = v.findViewById(ViewIds.speaker_image);
        // The subtitle is shown in the view with the message_text id.
        titleText = v.findViewById(ViewIds.message_text);
        primaryButton = v.findViewById(ViewIds.primary_button);
        secondaryButton = v.findViewById(ViewIds.secondary_button);

        // Runs after every view lookup so that bindViews finds all four views.
        bindViews();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
