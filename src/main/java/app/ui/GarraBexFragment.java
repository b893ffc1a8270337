/*
 * Gives fragments a base that inflates one shared layout and reaches its host activity only
 * through instanceof checks. A host that implements neither ChromeController nor the master-volume
 * activity type gets no calls. createContentView2 is final, so every subclass gets the same layout
 * and host setup, and varies only through the overridable hooks such as the title.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;

/**
 * Base for fragments that inflate the shared base layout. It shows the host chrome when its
 * content view is built and hides it again in onDestroyView. It never reports itself as toggled.
 */
public abstract class GarraBexFragment extends BaseFragment implements Toggleable {
    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return false;
    }

    /**
     * Title text comes from the shared default string resource unless a subclass overrides this.
     */
    @Override
    protected CharSequence getActionBarTitle() {
        return getText(StringResourceIds.defaultFragmentTitle);
    }

    @Override
    protected final View createContentView2(final Context context, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getActivity() returns null while detached; both instanceof checks then fail and only the
        // inflation runs.
        final FragmentActivity activity = getActivity();
        if (activity instanceof ChromeController) {
            ((ChromeController) activity).setChromeHidden(false);
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Tint is enabled before inflation, so the layout is built with the host already in that
        // state.
        if (activity instanceof GarraBexAppCompatActivityWithMasterVolume) {
            ((GarraBexAppCompatActivityWithMasterVolume) activity).setDefaultTintEnabled(true);
        }

        // attachToRoot is false: container only supplies layout parameters, and the fragment
        // machinery attaches the returned view itself.
        return inflater.inflate(ResourceIdsSetOne.baseFragmentLayout, container, false);
    }

    @Override
    public boolean isToggled() {
        return false;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // super runs first; a detached fragment gets null here and skips the host call.
        FragmentActivity activity = getActivity();
        if (activity instanceof ChromeController) {
            ((ChromeController) activity).setChromeHidden(true);
        }
    }
}
