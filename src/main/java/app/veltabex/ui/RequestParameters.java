/*
 * Mutable holder for the inputs of one list request: an enabled flag, a page index, a free-form
 * parameter object, a TrackSetProvider, album info and a search callback. Each field has a plain
 * getter and setter with no checks. A field therefore stays null, false or zero until its setter
 * runs.
 */
package app.veltabex.ui;

import app.pririlor.AlbumSummary;
import veltabex.listeners.VeltabexSearchCallback;

public class RequestParameters
{
    private boolean enabled;

    private int pageIndex;

    /**
     * Typed as Object, so nothing here restricts what is stored. A TrackSetProvider receives it as
     * its last argument and must cast it to whatever it expects.
     */
    private Object parameter;

    private TrackSetProvider trackProvider;

    private AlbumSummary containerInfo;

    private VeltabexSearchCallback multiSectionResultProvider;

    public AlbumSummary getContainerInfo()
    {
        return containerInfo;
    }

    public VeltabexSearchCallback getMultiSectionResultProvider()
    {
        return multiSectionResultProvider;
    }

    public Object getParameter()
    {
        return parameter;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public TrackSetProvider getTrackProvider()
    {
        return trackProvider;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setContainerInfo(AlbumSummary info)
    {
        this.containerInfo = info;
    }

    public void setMultiSectionResultProvider(VeltabexSearchCallback callback)
    {
        this.multiSectionResultProvider = callback;
    }

    public void setParameter(Object parameter)
    {
        this.parameter = parameter;
    }

    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setTrackProvider(TrackSetProvider trackProvider)
    {
        this.trackProvider = trackProvider;
    }

    @Override
    public String toString()
    {
        // Only the four object fields are printed. The enabled flag and pageIndex are left out of
        // the text.
        final StringBuilder sb = new StringBuilder("Parameter{");
        sb.append("mParameter=").append(parameter);
        sb.append(", mTrackProvider=").append(trackProvider);
        sb.append(", mContainerInfo=").append(containerInfo);
        sb.append(", mMultiSectionResultProvider=").append(multiSectionResultProvider);
        sb.append('}');
        return sb.toString();
    }
}
