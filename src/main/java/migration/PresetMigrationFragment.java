package migration;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.R;

/**
 * Shown while the stored presets are upgraded. When the upgrade is done it asks MainActivity to
 * take it off the screen.
 */
public class PresetMigrationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.start_loading, container, false);
        ((TextView) view.findViewById(R.id.start_loading_text)).setText(R.string.start_preset_migration_text);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Application application = requireActivity().getApplication();
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(application);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            PresetMigrator.migrate(application);
            mainHandler.post(() -> broadcastManager.sendBroadcast(
                    new Intent("com.solrovia.garrabex.preset.migration.preset_migration_fragment")));
        }).start();
    }
}
