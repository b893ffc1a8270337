package com.solrovia.garrabex.renvoro.delete;

import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class SpeakerListMatcher
{
    /**
     * Collects the channel ids of the non-master devices only. The master is not expected to come
     * back in the scan.
     */
    private static List getSpeakerNames(SpeakerLayout setup)
    {
        List speakers = new ArrayList();

        List<ChannelInfo> unique = setup.getUniqueDevices();

        for(ChannelInfo info:unique)
        {
            // only the channels other than the master are collected.
            if (info.getChannelRole() != ChannelInfo.ChannelRole.MASTER_CHANNEL)
            {
                speakers.add(info.getChannelId());
            }
        }

        return speakers;
    }

    /**
     * Determine if it is a match meaning all non-master speakers of the setup are present.
     *
     * @return true if all speakers are present and there is at least one, false otherwise.
     */
    static boolean matchesSpeakers(List scanList, SpeakerLayout setup)
    {
        // A setup with no non-master device never matches. Example: with two surround ids and one
        // found, 1 != 2 gives false.
        boolean isMatch = false;

        List speakerNames = getSpeakerNames(setup);
        int matchedCount = 0;

        for(Object entry:speakerNames)
        {
            String target = (String)entry;

            if (scanList.contains(target))
                matchedCount++;
        }

        if (matchedCount > 0 && matchedCount == speakerNames.size())
            isMatch = true;

        return isMatch;
    }
}
