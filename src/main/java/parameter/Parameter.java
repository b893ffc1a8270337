/*
 * Mutable holder with getters and setters for a StationLoader, a PodcastLoader and an
 * EpisodeLoader. count and enabled have only getters and nothing in the class assigns them, so
 * they stay at 0 and false. toString prints only parameter, which likewise stays null.
 */
package parameter;

import app.evbedex.fetch.EpisodeLoader;
import app.evbedex.fetch.PodcastLoader;
import app.evbedex.fetch.StationLoader;

public class Parameter
{
    private Object parameter;
    private StationLoader target;
    private PodcastLoader listener;
    private EpisodeLoader type;
    private int count;
    private boolean enabled;
    
    public StationLoader getTarget() {
        return this.target;
    }
    
    public PodcastLoader getListener() {
        return this.listener;
    }
    
    public int getCount() {
        return this.count;
    }
    
    public EpisodeLoader getType() {
        return this.type;
    }
    
    public boolean getEnabled() {
        return this.enabled;
    }
    
    public void setTarget(final StationLoader id) {
        this.target = id;
    }
    
    public void setListener(final PodcastLoader listener) {
        this.listener = listener;
    }
    
    public void setType(final EpisodeLoader type) {
        this.type = type;
    }
    
    @Override
    public String toString() {
        return "Parameter{mParameter=" + this.parameter + '}';
    }
}
