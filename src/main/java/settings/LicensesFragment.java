package settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.R;

/**
 * The licences of the open-source libraries the app bundles, opened from the About screen.
 */
public class LicensesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.start_message, container, false);
        ((TextView) view.findViewById(R.id.start_title)).setText(R.string.start_licenses_title);
        ((TextView) view.findViewById(R.id.start_text)).setText(R.string.start_licenses_text);
        // The list has nothing to confirm, so the screen has no button; back closes it.
        view.findViewById(R.id.start_primary_button).setVisibility(View.GONE);
        return view;
    }
}
