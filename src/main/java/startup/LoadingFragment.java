package startup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.R;

/**
 * The loading screen at the bottom of MainActivity's back stack. It shows while the startup looks
 * for speakers; MainActivity moves on once the controller reports them.
 */
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.start_loading, container, false);
    }
}
