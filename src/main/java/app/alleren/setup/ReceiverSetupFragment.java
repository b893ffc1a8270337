/*
 * Supplies the receiver step's subtitle, header text, header image and speaker type to the shared
 * speaker list screen it extends.
 */
package app.alleren.setup;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

/**
 * Fragment for choosing the home theater's receiver.
 */
public class ReceiverSetupFragment extends AbsAlleRenSpeakerListFragment
{

    /**
     * {@inheritDoc}
     */
    @Override
    protected CharSequence getSubtitle()
    {
        return getString(StringResourceIds.receiver_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getHeaderText()
    {
        return getString(StringResourceIds.receiver_header);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getHeaderImageResource()
    {
        return ResourceIds.receiver_image;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SpeakerType getCurrentSpeakerType()
    {
        // Each setup step in this package returns its own SpeakerType here; this one marks the
        // receiver step.
        return SpeakerType.RECEIVER;
    }
}
