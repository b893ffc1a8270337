package app.alleren.setup;

import app.ui.Toggleable;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

/**
 * Fragment for choosing the home theater's right surround speaker.
 */
public class RightSurroundSetupFragment extends AbsAlleRenSpeakerListFragment implements Toggleable
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected String getHeaderText()
    {
        // Returns the header string as is.
        return getString(StringResourceIds.right_surround_header);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getHeaderImageResource()
    {
        return ResourceIds.right_surround_image;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SpeakerType getCurrentSpeakerType()
    {
        return SpeakerType.RIGHT_SURROUND;
    }

    /**
     * Clears the primary speaker value.
     *
     * @return always true.
     */
    @Override
    public boolean isToggled()
    {
        // Toggling always clears the primary speaker and always reports true.
        setupViewModel.setPrimarySpeaker(null);
        return true;
    }
}
