/*
 * Supplies the source-selection step's own layout, subtitle, header text, check mode and speaker
 * type to the shared speaker list screen. It also picks the header image from the setup state's
 * rear speaker.
 */
package app.alleren.setup;

import android.os.Bundle;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

/**
 * Fragment for choosing the home theater's source device.
 */
public class SourceSetupFragment extends AbsAlleRenSpeakerListFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ApplicationSingleton.PaddingSide getCheckMode()
    {
        // Unlike the other setup steps in this package, this one overrides the check mode and
        // returns PaddingSide.ALL.
        return ApplicationSingleton.PaddingSide.ALL;
    }

    /**
     * @return source lv layout.
     */
    @Override
    protected int getLayoutId2()
    {
        // Replaces the inherited layout with one specific to source selection.
        return ResourceIdsSetOne.fragment_home_theater_source;
    }

    /**
     * @return title for the source selection fragment.
     */
    @Override
    protected CharSequence getSubtitle()
    {
        return getString(StringResourceIds.source_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getHeaderText()
    {
        return getString(StringResourceIds.source_header);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getHeaderImageResource()
    {
        // With no rear speaker yet, the generic source image is used. Soundbar is checked before
        // AlleRen, so a group that reports both gets the soundbar image; a rear speaker that is
        // neither also falls back to the generic image.
        if (setupViewModel.getRearSpeaker() != null)
        {
            DeviceGroup rearDeviceGroup = setupViewModel.getRearSpeaker();
            if (rearDeviceGroup.isSoundbar())
            {
                return ResourceIds.source_soundbar_image;
            }
            else if (rearDeviceGroup.isAlleRen())
            {
                return ResourceIds.source_home_theater_image;
            }
            else
            {
                return ResourceIds.source_image;
            }
        }
        else
        {
            return ResourceIds.source_image;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SpeakerType getCurrentSpeakerType()
    {
        return SpeakerType.SOURCE;
    }
}
