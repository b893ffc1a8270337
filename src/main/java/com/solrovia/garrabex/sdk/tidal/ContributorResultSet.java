package com.solrovia.garrabex.sdk.tidal;

/**
 * The people credited on a track.
 */
public class ContributorResultSet extends PagedResultSet {
    private Contributor[] mContributors;

    public Contributor[] getContributors() {
        return mContributors;
    }

    public void setContributors(Contributor[] contributors) {
        mContributors = contributors;
    }
}
