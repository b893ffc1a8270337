/*
 * Shows the search loading layout. While creating its view, it clears the action bar title,
 * enables the up arrow and sets a transparent stacked background.
 */
package search;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;

public class SearchLoadingFragment extends Fragment
{

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {

      // The themed wrapper is used only to resolve the transparent color.
      ContextThemeWrapper context = new ContextThemeWrapper(inflater.getContext(), ResourceIdsSetSeven.searchTheme);


      FragmentActivity mainApp = getActivity();


      // Activities that are not AppCompatActivity, or that have no support action bar, keep their
      // bar unchanged.
      if(mainApp instanceof AppCompatActivity)
      {
         ActionBar actionBar = ((AppCompatActivity) mainApp).getSupportActionBar();


         if (actionBar != null)
         {
            // The empty title keeps a previous screen's title from showing during loading.
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar
                    .setStackedBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R
                            .color.transparent)));
         }
      }


      return inflater.inflate(ResourceIdsSetOne.searchLoading, container, false);
   }
}
