/*
 * Supplies the one-rear-speaker details to the abstract rear channel delete screen: a single
 * surround stereo speaker type, its icon, its titles, and the layout and entry flag passed in
 * through fragment arguments. newInstance stores the layout and flag in a Bundle. The base
 * onCreate calls readArguments before it starts the delete, so getRearSetup and isUpdateEntry have
 * values by then.
 */
package com.solrovia.garrabex.renvoro.delete;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

import java.util.ArrayList;
import java.util.List;

import app.renvoro.SpeakerType;

public class RearChannelOneRearDeleteFragment extends AbstractRearChannelDeleteFragment
{
    /**
     * Shared static list returned to every instance; the base class builds one blinking layer per
     * entry, so this screen blinks one speaker.
     */
    private static final List speakerTypes = new ArrayList();

    static
    {
        speakerTypes.add(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE);
    }

    private SpeakerLayout rearSetup;
    private boolean updateEntry;

    /**
     * Creates a new instance of RearChannelOneRearDeleteFragment
     */
    public static RearChannelOneRearDeleteFragment newInstance(final SpeakerLayout rearSetup, boolean updateEntry)
    {
        final RearChannelOneRearDeleteFragment retValue = new RearChannelOneRearDeleteFragment();

        final Bundle args = new Bundle();
        // These keys must match the ones read back in readArguments.
        args.putSerializable("RearSetup", rearSetup);
        args.putBoolean("UpdateEntry", updateEntry);
        retValue.setArguments(args);

        return retValue;
    }

    @Override
    protected List createSpeakerTypes()
    {
        return speakerTypes;
    }

    @Override
    protected String createFragmentTag()
    {
        return "RearChannelOneRearDeleteProgressFragment";
    }

    @Override
    protected boolean isUpdateEntry()
    {
        // When true, the complete button returns to the module unless an update is still running.
        return updateEntry;
    }

    @Override
    protected void readArguments(final Bundle savedInstanceState)
    {
        // Reads the arguments set by newInstance, not the saved state, so an instance needs those
        // arguments before onCreate.
        final Bundle args = getArguments();

        rearSetup = (SpeakerLayout) args.getSerializable("RearSetup");
        updateEntry = args.getBoolean("UpdateEntry");
    }

    @Override
    protected SpeakerLayout getRearSetup()
    {
        return rearSetup;
    }

    @Override
    protected int getSpeakerResource(SpeakerType type)
    {
        // Any type without a case keeps -1, and the base class then throws IllegalStateException
        // while building the progress animation.
        int speakerResource = -1;

        switch (type)
        {
            case SPEAKER_TYPE_SURROUND_STEREO_DEVICE:
                speakerResource = ResourceIds.surround_stereo_speaker;
                break;
        }

        return speakerResource;
    }

    @Override
    protected int getStatusIcon()
    {
        return ResourceIds.one_rear_status_icon;
    }

    @Override
    protected int getProgressTitle()
    {
        return StringResourceIds.one_rear_delete_in_progress;
    }

    @Override
    protected int getCompleteTitle()
    {
        return StringResourceIds.one_rear_delete_complete;
    }

    @Override
    protected int getTroubleshootTitle()
    {
        return StringResourceIds.one_rear_delete_troubleshoot;
    }
}
