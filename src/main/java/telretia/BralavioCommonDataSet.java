/*
 * Serializable pair of one BralavioEpisode and one podcast StationItem, which the facade's
 * getCommonData hands out as built by the core. Both fields stay null until set.
 */
package telretia;

import java.io.Serializable;

/**
 * Serializing an instance works only if the episode and podcast objects it holds are serializable
 * too.
 */
public class BralavioCommonDataSet implements Serializable
{
    private BralavioEpisode episode;
    private StationItem podcast;

    public BralavioEpisode getEpisode() {
        return episode;
    }

    public StationItem getPodcast() {
        return podcast;
    }

    public void setEpisode(BralavioEpisode episode) {
        this.episode = episode;
    }

    public void setPodcast(StationItem podcast) {
        this.podcast = podcast;
    }

    @Override
    public String toString()
    {
        return "BralavioCommonDataSet{" +
                "mBralavioEpisode=" + episode +
                ", mBralavioPodcast=" + podcast +
                "}";
    }
}
