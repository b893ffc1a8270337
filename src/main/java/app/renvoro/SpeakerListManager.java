package app.renvoro;

import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton used to store the surround sound speakers to choose from.
 */
public class SpeakerListManager {

  /**
   * All access is synchronized on the single instance. getItems returns this live list, so
   * iterating it outside a lock can see concurrent changes.
   */
  private final List<SpeakerLayout> items = new ArrayList<>();
  private boolean active;
  private static final SpeakerListManager INSTANCE = new SpeakerListManager();
  /**
   * single Instance of the class
   * 
   * @return an Instance
   */
  public static SpeakerListManager getInstance() {
    return INSTANCE;
  }

  /**
   * Resets this instance for a new surround sound setup.
   */
  public synchronized void reset() {
    // The active flag is cleared before the list is emptied.
    setActive(false);
    clear();
  }

  /**
   * Clears the items.
   */
  public synchronized void clear() {
    items.clear();
  }

  /**
   * @return the list of {@link SpeakerLayout}s.
   */
  public synchronized List<SpeakerLayout> getItems() {
    return items;
  }

  /**
   * @return True if the list has items.
   */
  public synchronized boolean hasItems() {
    return items.size() > 0;
  }

  /**
   * Removes the first item whose model id matches the given speaker.
   *
   * @param speaker The speaker to remove.
   */
  public synchronized void removeItem(SpeakerLayout speaker) {
    Iterator<SpeakerLayout> iterator = items.iterator();
    while (iterator.hasNext()) {
      final SpeakerLayout compareTo = iterator.next();
      // Matches on model id, ignoring case. Only the first match is removed, so duplicates stay.
      // An item with a null model id throws.
      if (compareTo.getModelId().equalsIgnoreCase(speaker.getModelId())) {
        iterator.remove();
        break;
      }
    }
  }

  /**
   * Sets a new active state.
   *
   * @param active The new state.
   */
  public synchronized void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Adds a new item to the list to choose from.
   *
   * @param newItem The new item to add to the list.
   */
  public synchronized void addItem(SpeakerLayout newItem) {
    items.add(newItem);
  }

}
