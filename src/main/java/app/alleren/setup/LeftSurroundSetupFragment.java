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
        // Drops the final character of the header string. An empty string would throw
        // StringIndexOutOfBoundsException.
        return getString(StringResourceIds.left_surround_header).substring(0, getString(StringResourceIds.left_surround_header).length() - 1);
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
