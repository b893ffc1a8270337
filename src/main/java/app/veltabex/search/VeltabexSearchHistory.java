/*
 * Bounded, serializable list of recent search queries, newest first, stored as AutoComplete items
 * matched by their label.
 */
package app.veltabex.search;

import com.solrovia.garrabex.sdk.veltabex.models.AutoComplete;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class VeltabexSearchHistory implements Serializable
{
    private ArrayList recentItems;
    /**
     * Upper bound on the list, enforced only by addRecentQuery.
     */
    private final int maxSize;

    public VeltabexSearchHistory(int maxSize)
    {
        recentItems = new ArrayList();
        this.maxSize = maxSize;
    }

    public ArrayList getRecentItems()
    {
        return recentItems;
    }

    /**
     * Takes the list as given, without trimming it to maxSize.
     */
    public void setRecentItems(ArrayList recentItems)
    {
        this.recentItems = recentItems;
    }

    public void addRecentQuery(String string)
    {
        AutoComplete recentItem = new AutoComplete();
        recentItem.setLabel(string);
        // A query whose label matches an existing entry reuses that entry, so the entry moves to
        // the front instead of being duplicated.
        for (Iterator iterator = recentItems.iterator(); iterator.hasNext();)
        {
            AutoComplete item = (AutoComplete) iterator.next();
            if (item.getLabel().equals(string))
            {
                recentItem = item;
                break;
            }
        }
        recentItems.remove(recentItem);
        recentItems.add(0, recentItem);
        // Example with maxSize 3 and [c, b, a]: adding b gives [b, c, a]. Adding d gives [d, b, c,
        // a], then the last item is dropped to leave [d, b, c]. At most one item is removed per
        // call.
        if (recentItems.size() > maxSize)
        {
            recentItems.remove(recentItems.size() - 1);
        }
    }
}
