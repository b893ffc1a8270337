package app.alleren.setup;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

/**
 * Fragment for choosing the home theater's left surround speaker.
 */
public class LeftSurroundSetupFragment extends AbsAlleRenSpeakerListFragment
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected String getHeaderText()
    {
        // Returns the header string as is.
        return getString(StringResourceIds.left_surround_header);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getHeaderImageResource()
    {
        return ResourceIds.left_surround_image;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SpeakerType getCurrentSpeakerType()
    {
        return SpeakerType.LEFT_SURROUND;
    }
}
