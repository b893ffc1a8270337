/*
 * Shows a one-button screen whose button sends the user back to an earlier screen. Both a button
 * tap and the isToggled hook broadcast a pop request that carries a return tag. onAttach reads
 * that tag from the fragment arguments. The other overrides only hand fixed theme, title,
 * background and flag values to the base fragment.
 */
package rename;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import app.ui.BaseFragment;
import app.ui.Toggleable;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

public class RenameAlexaFragment extends BaseFragment implements Toggleable {
    private Button renameButton;
    /**
     * Stays null when the fragment has no arguments bundle. In that case the pop broadcast carries
     * a null tag extra.
     */
    private String returnFragmentTag;

    @Override
    protected Drawable getBackgroundDrawable2() {
        return new ColorDrawable(ContextCompat.getColor(getDefaultLimit(), StringIds.stringIdZ1));
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getDefaultLimit().getResources().getString(StringResourceIds.alexaTitle);
    }

    @Override
    protected int getSavedResultSet() {
        return StringIds.stringIdLowerB2;
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.renameAlexaTheme;
    }

    @Override
    protected String getStartAction() {
        return "RenameAlexaFragment";
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return false;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResourceIdsSetOne.renameAlexaLayout, container, false);
        renameButton = view.findViewById(ViewIds.renameAlexaButton);
        renameButton.setOnClickListener(view2 -> onRenameButtonClick(view2));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        if (args != null) {
            // The fallback tag applies only when the bundle exists but has no entry for this key.
            // RenameDeviceFragment.openAlexaFragment sets this key before opening this screen.
            returnFragmentTag = args.getString("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra",
                    "ModuleFragment");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void onRenameButtonClick(View view) {
        popBackToReturnTag();
    }

    private void popBackToReturnTag() {
        Intent intent = new Intent();
        // Uses the same action and extra key as the rename screens. Wherever this flow ends, it
        // asks for the pop in one shared way.
        intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", returnFragmentTag);
        getLastTaskReason().sendBroadcast(intent);
    }

    // Back handling: return to the screen that opened the rename flow.
    @Override
    public boolean isToggled() {
        popBackToReturnTag();
        return false;
    }
}
