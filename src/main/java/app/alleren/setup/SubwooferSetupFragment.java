/*
 * Supplies the subwoofer step's header text, header image and speaker type to the shared speaker
 * list screen. When the selected index is 2, the header text and image switch between first and
 * second subwoofer according to whether a speaker slot is set, and isToggled clears that slot.
 */
package app.alleren.setup;

import app.ui.Toggleable;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

/**
 * Fragment for choosing the subwoofer.
 */
public class SubwooferSetupFragment extends AbsAlleRenSpeakerListFragment implements Toggleable
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected String getHeaderText()
    {
        // Example: index 2 with no slot gives the first-subwoofer header plus a colon, and once a
        // slot is set it gives the second; any other index gives the plain subwoofer header.
        if (setupViewModel.getSelectedIndex() == 2)
        {
            if (setupViewModel.getSpeakerSlot() == null)
            {
                return getString(StringResourceIds.first_subwoofer_header) + ":";
            }
            else
            {
                return getString(StringResourceIds.second_subwoofer_header) + ":";
            }
        }
        else
        {
            return getString(StringResourceIds.subwoofer_header) + ":";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getHeaderImageResource()
    {
        if (setupViewModel.getSelectedIndex() == 2)
        {
            if (setupViewModel.getSpeakerSlot() == null)
            {
                return ResourceIds.first_subwoofer_image;
            }
            else
            {
                return ResourceIds.second_subwoofer_image;
            }
        }
        else
        {
            return ResourceIds.subwoofer_image;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SpeakerType getCurrentSpeakerType()
    {
        return SpeakerType.SUBWOOFER;
    }

    /**
     * Clears the speaker slot when the header shows the second subwoofer text.
     *
     * @return always true.
     */
    @Override
    public boolean isToggled()
    {
        // Clearing the slot makes the next header read as the first subwoofer again.
        if (this.getHeaderText().contains(getString(StringResourceIds.second_subwoofer_header)))
        {
            setupViewModel.setSpeakerSlot(null);
        }
        return true;
    }
}
