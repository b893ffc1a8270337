package widgetconfig;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.R;

import java.util.ArrayList;
import java.util.List;

import app.preset2.Preset;

/**
 * First step of the widget configuration: the list of saved presets. Tapping one moves on to
 * {@link CreateWidgetFragment} with that preset.
 */
public class ChoosePresetFragment extends Fragment {

    private final List<Preset> presets = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_widgetconfig_choose_preset, container, false);
        Bundle args = getArguments();
        List<Preset> loaded = args != null ? (List<Preset>) args.getSerializable("com.solrovia.garrabex.appwiget.first.ui.intent_extra_preset_data_list") : null;
        if (loaded != null && presets.isEmpty()) {
            presets.addAll(loaded);
        }
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names());
        ListView list = view.findViewById(R.id.setup_widgetconfig_preset_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Intent intent = new Intent("com.solrovia.garrabex.appwiget.first.ui.create_widget_fragment");
                intent.putExtra("com.solrovia.garrabex.preset.ui.preset_settings_fragment.preset_extra", presets.get(position));
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
            }
        });
        view.findViewById(R.id.setup_widgetconfig_empty).setVisibility(presets.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Takes back a preset whose settings were edited, in place of the stored one with the same creation time.
     */
    public void updatePreset(Preset preset) {
        if (preset == null) {
            return;
        }
        for (int i = 0; i < presets.size(); i++) {
            if (presets.get(i).getTimeCreated() == preset.getTimeCreated()) {
                presets.set(i, preset);
            }
        }
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(names());
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Preset preset : presets) {
            names.add(preset.getPresetName());
        }
        return names;
    }
}
