package startup;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.R;

/**
 * A startup screen of MainActivity: a title, a text and a button that ends the step. The step
 * ends with a local broadcast that MainActivity's receiver turns into the next startup step.
 */
abstract class StartupMessageFragment extends Fragment {

    protected abstract int getTitleResId();

    protected abstract int getTextResId();

    protected abstract int getButtonResId();

    /**
     * Records the step as done and sends the broadcast that ends it.
     */
    protected abstract void onPrimaryAction();

    /**
     * A second button is shown only when this returns a string id.
     */
    protected int getSecondaryButtonResId() {
        return 0;
    }

    protected void onSecondaryAction() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.start_message, container, false);
        ((TextView) view.findViewById(R.id.start_title)).setText(getTitleResId());
        ((TextView) view.findViewById(R.id.start_text)).setText(getTextResId());

        Button primaryButton = view.findViewById(R.id.start_primary_button);
        primaryButton.setText(getButtonResId());
        primaryButton.setOnClickListener(v -> onPrimaryAction());

        if (getSecondaryButtonResId() != 0) {
            Button secondaryButton = view.findViewById(R.id.start_secondary_button);
            secondaryButton.setText(getSecondaryButtonResId());
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setOnClickListener(v -> onSecondaryAction());
        }
        return view;
    }

    protected void sendStartupBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }
}
