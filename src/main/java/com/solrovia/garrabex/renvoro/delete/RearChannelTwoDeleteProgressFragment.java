package com.solrovia.garrabex.renvoro.delete;

import android.os.Bundle;

import app.renvoro.SpeakerType;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link AbstractRearChannelDeleteFragment} subclass used to delete the surround left and surround right speakers of a rear setup.
 */
public class RearChannelTwoDeleteProgressFragment extends AbstractRearChannelDeleteFragment {
    /** Static list of speakers that should be removed from the rear setup. */
    private static final List<SpeakerType> surroundSpeakerTypes = new ArrayList<>();
    static {
        // This list is shared by every instance and returned as-is from createSpeakerTypes, so
        // changing it changes what every delete fragment processes. Only these two types get a
        // resource from getSpeakerResource.
        surroundSpeakerTypes.add(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE);
        surroundSpeakerTypes.add(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE);
    }

    /** The rear setup to be deleted. */
    private SpeakerLayout rearSetup;

    /*
     * Whether the existing entry should be updated.
     */
    private boolean updateEntry;

    /**
     * Default constructor.
     */
    public RearChannelTwoDeleteProgressFragment() {
    }

    /**
     * <p>
     * Static constructor for RearChannelTwoDeleteProgressFragment.
     * </p>
     * <p>
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     * </p>
     *
     * @param rearSetup The rear setup to be deleted.
     * @param updateEntry Whether the existing entry should be updated.
     * @return A new instance of fragment RearChannelTwoDeleteProgressFragment.
     */
    public static RearChannelTwoDeleteProgressFragment newInstance(SpeakerLayout rearSetup, boolean updateEntry) {
        RearChannelTwoDeleteProgressFragment fragment = new RearChannelTwoDeleteProgressFragment();

        Bundle args = new Bundle();
        // The keys "RearSetup" and "UpdateEntry" must match the ones read in readArguments;
        // renaming one side leaves the field null or false.
        args.putSerializable("RearSetup", rearSetup);
        args.putBoolean("UpdateEntry", updateEntry);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected boolean isUpdateEntry() {
        return updateEntry;
    }

    @Override
    protected void readArguments(Bundle args) {
        Bundle arguments = getArguments();
        // The cast throws ClassCastException if anything other than a SpeakerLayout was stored
        // under this key.
        rearSetup = (SpeakerLayout) arguments.getSerializable("RearSetup");
        updateEntry = arguments.getBoolean("UpdateEntry");
    }

    @Override
    protected int getStatusIcon() {
        return ResourceIds.rearDeleteStatusIcon;
    }

    @Override
    protected int getCompleteTitle() {
        return StringResourceIds.rearDeleteCompleteTitle;
    }

    @Override
    protected int getProgressTitle() {
        return StringResourceIds.rearDeleteProgressTitle;
    }

    @Override
    protected int getTroubleshootTitle() {
        return StringResourceIds.rearDeleteTroubleshootTitle;
    }

    @Override
    protected String createFragmentTag() {
        return "RearChannelTwoRearDeleteProgressFragment";
    }

    @Override
    protected SpeakerLayout getRearSetup() {
        return rearSetup;
    }

    @Override
    protected int getSpeakerResource(SpeakerType speakerType) {
        int ret;

        // Switching on a null speakerType throws NullPointerException. Any type outside the shared
        // list falls to the default of -1.
        switch (speakerType) {
            case SPEAKER_TYPE_SURROUND_LEFT_DEVICE:
                ret = ResourceIds.surroundLeftSpeaker;
                break;
            case SPEAKER_TYPE_SURROUND_RIGHT_DEVICE:
                ret = ResourceIds.surroundRightSpeaker;
                break;
            default:
                ret = -1;
                break;
        }

        return ret;
    }

    @Override
    protected List<SpeakerType> createSpeakerTypes() {
        // This is the same static list for all instances, not a fresh copy.
        return surroundSpeakerTypes;
    }
}
