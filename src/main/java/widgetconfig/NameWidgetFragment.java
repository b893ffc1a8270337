package widgetconfig;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.appwidget.first.FirstGarraBexAppWidgetProvider;

import widgetstate.EventBus;

/**
 * Last step of the widget configuration: the name shown on the widget (the preset's name unless changed). Done
 * stores it, redraws the widget and ends the configuration with RESULT_OK, as the home screen expects.
 */
public class NameWidgetFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_widgetconfig_name, container, false);
        final int widgetId = requireArguments().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        final EditText nameInput = view.findViewById(R.id.setup_widgetconfig_name_input);
        nameInput.setText(EventBus.getInstance().getDeviceName(widgetId));
        view.findViewById(R.id.setup_widgetconfig_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    name = EventBus.getInstance().getDeviceName(widgetId);
                }
                EventBus.getInstance().saveWidget(widgetId, EventBus.getInstance().getPresetId(widgetId), name);

                Activity activity = requireActivity();
                Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                update.setComponent(new ComponentName(activity, FirstGarraBexAppWidgetProvider.class));
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                activity.sendBroadcast(update);

                Intent result = new Intent();
                result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
        });
        return view;
    }
}
