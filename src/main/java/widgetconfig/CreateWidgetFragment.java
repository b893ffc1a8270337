package widgetconfig;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.R;

import app.preset2.Preset;
import widgetstate.EventBus;

/**
 * Second step of the widget configuration: the chosen preset, with its settings, and the button that ties the
 * widget to it (stored under the preset's name) before {@link NameWidgetFragment} names it.
 */
public class CreateWidgetFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_widgetconfig_create, container, false);
        final Preset preset = (Preset) requireArguments().getSerializable("com.solrovia.garrabex.preset.ui.preset_settings_fragment.preset_extra");
        final int widgetId = requireArguments().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        ((TextView) view.findViewById(R.id.setup_widgetconfig_preset_name)).setText(preset.getPresetName());
        view.findViewById(R.id.setup_widgetconfig_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.solrovia.garrabex.appwiget.first.ui.preset_settings_fragment");
                intent.putExtra("com.solrovia.garrabex.preset.ui.preset_settings_fragment.preset_extra", preset);
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
            }
        });
        view.findViewById(R.id.setup_widgetconfig_create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getInstance().saveWidget(widgetId, preset.getTimeCreated(), preset.getPresetName());
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(new Intent("com.solrovia.garrabex.appwiget.first.ui.name_fragment"));
            }
        });
        return view;
    }
}
