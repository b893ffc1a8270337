package app.browse;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;

/**
 * Base fragment class for fragments shown over a background image.
 */

public abstract class BaseBackgroundFragment extends Fragment {
    /**
     * Created in onAttach from the attaching context; it is null before attach.
     */
    protected androidx.localbroadcastmanager.content.LocalBroadcastManager imageLoader;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.imageLoader = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action bar background is made transparent so the background image shows behind it,
        // and its title comes from getActionBarTitle.
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                View actionBarView = ab.getCustomView();
                if (actionBarView instanceof SearchView) {
                    //Drop the focus of a search view left in the action bar
                    actionBarView.clearFocus();
                }
                ab.setDisplayShowCustomEnabled(false);
                //Set the background to a transparent drawable
                ab.setBackgroundDrawable(new ColorDrawable(0));
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setTitle(getActionBarTitle());
            }
        }

        //Styling wrappers
        ContextThemeWrapper styledWrapper = new ContextThemeWrapper(inflater.getContext(), ResourceIdsSetSeven.backgroundFragmentTheme);
        // The inflater comes from the themed wrapper, so the layout is inflated with the
        // background theme.
        LayoutInflater styledInflater = (LayoutInflater) styledWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Inflate the layout
        View fragmentView = styledInflater.inflate(getLayoutId(), container, false);

        //Make the background
        ImageView background = new ImageView(styledWrapper);
        // The image fills the parent and is pinned to the top and centered. CENTER_CROP covers the
        // area without distorting the image.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        background.setLayoutParams(params);
        background.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(styledWrapper, ResourceIds.backgroundImage));
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);

        //Make a relative layout to hold the image and the fragment view
        RelativeLayout fragContainer = new RelativeLayout(styledWrapper);
        //Give this a layout param so that it fills its parent
        fragContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        //Add the background
        fragContainer.addView(background, 0);
        //We need to figure out the height of the action bar so that our container is below it
        int actionBarHeight = 0;
        // If actionBarSize does not resolve, the height stays 0 and the padding is unchanged. For
        // example, 56dp at a density of 2.0 adds 112 px.
        TypedValue tv = new TypedValue();
        if (requireContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        //Clear the background and add some padding equal to the height of the action bar
        fragmentView.setBackgroundDrawable(null);
        // The height is added to the existing top padding, so the layout's own padding is kept and
        // the content starts below the overlaid bar.
        fragmentView.setPadding(fragmentView.getPaddingLeft(), fragmentView.getPaddingTop() + actionBarHeight, fragmentView.getPaddingRight(), fragmentView.getPaddingBottom());
        //Add the fragment over the background
        fragContainer.addView(fragmentView, 1);

        // The background sits at index 0 and the content at index 1, so the content draws over the
        // image.
        return fragContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        Context context = getActivity();
        if (context instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) context).getSupportActionBar();
            if (ab != null) {
                // Undoes the transparent background set in onCreateView and sets the Pandora
                // title, before calling super.
                ab.setBackgroundDrawable(new ColorDrawable(androidx.core.content.ContextCompat.getColor(context.getApplicationContext(), StringIds.actionBarColor)));
                ab.setTitle(getString(StringResourceIds.pandoraTitle));
            }
        }
        super.onDestroy();
    }

    /**
     * Gets the layout ID of the view which should be attached to the fragment over the background image
     */
    protected abstract int getLayoutId();

    /**
     * Gets the text to show in the action bar as the title
     */
    protected String getActionBarTitle() {
        // Empty title by default; subclasses override this to show one.
        return "";
    }

    /**
     * For sub classes to initialize views and listeners once the view is created
     */
    protected abstract void initViews();
}
