package widgetstate;

import java.util.HashSet;
import java.util.Set;

/**
 * Phones (named as FirstGarraBexAppWidgetProvider.getDeviceName() names them: manufacturer and
 * model) whose launcher needs the alternate widget layout. None is known, so the set is empty.
 */
public class WidgetDevices {

    public static final Set<String> alternateLayoutDevices = new HashSet<>();
}
