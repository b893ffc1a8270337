package lookup;

/**
 * A follow-up request a Tidal menu controller may hold next to its running lookup; the controller
 * only drops it when the lookup is over.
 */
public interface SecondaryRequest {
}
