package app.list;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An {@link RecyclerView.ItemDecoration} implementation.  This manages the top, right, bottom,
 * and left offsets of each itemview defined in the list.  The offsets are uniformly defined via
 * the spacing constructor.  The spacing variable is assigned as a margin around the left, right,
 * top, and bottom of each item.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;


    public SpacingItemDecoration(final int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                               final RecyclerView.State state) {
        // Every side gets the same spacing, so neighbours are twice apart. For example, spacing 8
        // gives 16 between items and 8 at the list edges.
        outRect.top = spacing;
        outRect.left = spacing;
        outRect.right = spacing;
        outRect.bottom = spacing;
    }
}
