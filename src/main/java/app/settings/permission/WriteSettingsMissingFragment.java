/*
 * Shows a message screen with one OK button, built through BaseFragment's createContentView2 hook
 * with style H. Tapping the button sends a local transition_to_main_menu broadcast, leaving the
 * actual navigation to whatever receives it.
 */
package app.settings.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.ui.BaseFragment;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class WriteSettingsMissingFragment extends BaseFragment {

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.H;
    }

    @Override
    protected String getStartAction() {
        return "WriteSettingsMissingFragment";
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {

        // The inflater comes from the supplied context, so the layout takes whatever theme that
        // context carries.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Layout x0 is also used by WriteSettingsPermissionFragment. Only the message (Jj here, Ij
        // there) and the button action differ.
        View missingFragmentLayout = inflater.inflate(ResourceIdsSetOne.x0, container, false);

        TextView TVpermissionMessage = (TextView) missingFragmentLayout.findViewById(ViewIds.k8);
        Button okayButton = (Button) missingFragmentLayout.findViewById(ViewIds.Y0);
        okayButton.setOnClickListener(this::onButtonClicked);

        TVpermissionMessage.setText(StringResourceIds.Jj);

        okayButton.setText(android.R.string.ok);

        return missingFragmentLayout;
    }

    private void onButtonClicked(View v) {
        transitionToMainMenu();
    }

    public void transitionToMainMenu() {

        Intent intent = new Intent();
        // Same action that WriteSettingsPermissionFragment sends once the grant is present, so
        // both screens lead to the same receiver.
        intent.setAction("com.solrovia.garrabex.settings.ui.permissions.transition_to_main_menu");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
