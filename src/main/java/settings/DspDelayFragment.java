/*
 * Lists the devices in zone 0 alphabetically and lets the user apply an extra playback DSP delay
 * to one of them. Tapping a row opens a dialog with a number picker over -50 to 50. Confirming
 * passes the chosen value and device to a task that calls the controller and then shows a success
 * or failure toast. While resumed, the fragment listens for zone events and rebuilds the device
 * list when devices are found or the network changes, throttled through lastRefreshTime. The
 * picker labels in delayValues are filled in onCreate and must exist before any dialog opens.
 */
package settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.ArrayList;
import java.util.List;

import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

/**
 * This fragment implements the DSP Delay screen.
 */
public class DspDelayFragment extends DummyWidgetFragment implements ZoneEventListener {

    private GarraBexController controller;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Time in milliseconds of the last list rebuild caused by a zone event. It starts at 0, so the
     * first qualifying event always rebuilds.
     */
    private long lastRefreshTime;

    private final int minDspDelay = -50;
    private final int maxDspDelay = 50;
    /**
     * Holds 50 - (-50) + 1 = 101 labels, one for each whole value in the range.
     */
    private final String[] delayValues = new String[maxDspDelay - minDspDelay + 1];

    @Override
    protected View getEmptyView2(LayoutInflater i) {
        View emptyView = i.inflate(LayoutIds.emptyViewLayout, null, false);
        ((TextView) emptyView).setText(StringIds.emptyViewText);
        return emptyView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed in onPause and added in onResume; the two must stay paired or events pile
        // up.
        controller.removeZoneEventListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.addZoneEventListener(this);
    }

    @Override
    protected CharSequence getSubtitle() {
        return getText(StringIds.dspDelaySubtitle);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView a, View v, int position, long id, final ListItemConfig item) {
        // Payloads are the DeviceGroup objects set in getDummyItems, and a row without one is
        // ignored.
        final DeviceGroup device = (DeviceGroup) item.getPayload();
        if (device == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);
        // Touching outside the dialog does not cancel it, but the key listener below still lets
        // back dismiss it and swallows the search key.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface a, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    a.dismiss();
                    return true;
                }
                return false;
            }
        });
        builder.setTitle(String.format(getString(StringIds.dspDelayDialogTitle), device.getSelectedName()));
        builder.setMessage(String.format(getString(StringIds.dspDelayDialogMessage), minDspDelay, maxDspDelay));
        final NumberPicker picker = new NumberPicker(activity);
        // The picker works on indexes 0 to 100 and displays the labels. Starting at 101 / 2 = 50
        // puts the wheel on label "0", so confirming without scrolling sends a delay of 0.
        picker.setMinValue(0);
        picker.setMaxValue(delayValues.length - 1);
        picker.setValue(delayValues.length / 2);
        picker.setDisplayedValues(delayValues);
        // With wrapping off, the wheel stops at -50 and 50 instead of jumping from one end to the
        // other.
        picker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's text field from being edited, so values can
        // only be chosen by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        builder.setView(picker);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface a, int which) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface a, int which) {
                // The index is mapped back through delayValues. For example, index 55 gives label
                // "5" and a delay of 5. If parsing failed, the delay would stay 0.
                int value = picker.getValue();
                int actualValue = 0;
                try {
                    actualValue = Integer.parseInt(delayValues[value]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                new StringBuilder().append("onItemClick - value: ").append(value).append(", actualValue: ")
                        .append(actualValue);
                startDspDelayTask(device, actualValue);
            }
        });
        builder.show();
    }

    @Override
    protected int getThemeResId() {
        return StyleIds.dspDelayTheme;
    }

    @Override
    protected String getDataKey() {
        return "DSPDelayFragment";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        controller = GarraBexController.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected List getDummyItems() {
        List<ListItemConfig> items = new ArrayList<>();
        // A null device list yields an empty list rather than an error.
        List<DeviceGroup> devices = controller.getDevices(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);
        if (devices != null) {
            ListItemConfig item;
            for (DeviceGroup d : devices) {
                item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                item.setTitle(d.getSelectedName());
                item.setPayload(d);
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps delayValues and lastRefreshTime across configuration
        // changes, and the labels are filled once per instance.
        setRetainInstance(true);
        int i = 0;
        // Index i runs from 0 to 100 while value runs from -50 to 50, so delayValues[i] is the
        // label for i - 50.
        for (int value = minDspDelay; value <= maxDspDelay; value++) {
            delayValues[i] = Integer.toString(value);
            i++;
        }
    }

    private void startDspDelayTask(DeviceGroup device, int dspDelay) {
        new StringBuilder().append("playbackAdditionalDSPDelay - ").append(device.getSelectedName())
                .append(", dspDelay: ").append(dspDelay);
        DspDelayTask task = new DspDelayTask(device, dspDelay);
        task.execute(new Void[]{});
    }

    @Override
    public void onZoneEvent(ControllerEvent e, String ip, ZoneId zoneId) {
        switch (e) {
            case FOUND_DEVICES:
            case NETWORK_HAS_CHANGED:
                // Refresh the device list at most once every five seconds
                if ((System.currentTimeMillis() - lastRefreshTime) > 5000L) {
                    lastRefreshTime = System.currentTimeMillis();
                    setItems2(getDummyItems());
                }
                break;
            default:
                break;
        }
    }

    /**
     * doInBackground forwards to applyDelayToDevice, and onPostExecute passes its Boolean to
     * showResult. This splits the controller call and the toast across the task's two stages.
     */
    private class DspDelayTask extends MediumPriorityAsyncTask {

        private final DeviceGroup device;
        private final int dspDelay;

        DspDelayTask(DeviceGroup device, int dspDelay) {
            this.device = device;
            this.dspDelay = dspDelay;
        }

        @Override
        protected void onPostExecute(Object success) {
            showResult((Boolean) success);
        }

        protected Boolean applyDelayToDevice(Void... params) {
            new StringBuilder().append("DSPDelayTask - mDevice: ").append(device.getSelectedName())
                    .append(", mDSPDelay: ").append(dspDelay);
            boolean success = false;
            // A ControllerException leaves success false, so it ends as a failure toast instead of
            // propagating.
            try {
                success = controller.setPlaybackAdditionalDspDelay(device, dspDelay);
            } catch (DeviceGroup.ControllerException e) {
                /* ignore */
            }
            new StringBuilder().append("DSPDelayTask - mDevice: ").append(device.getSelectedName())
                    .append(", success: ").append(success);
            return Boolean.valueOf(success);
        }

        protected void showResult(Boolean success) {
            super.onPostExecute(success);
            // With no getActivity() the result is dropped silently and no toast is shown.
            if (getActivity() == null) {
                return;
            }
            // Whichever message is chosen, the device name fills its placeholder.
            int resId = success.booleanValue() ? StringIds.dspDelaySuccessMessage : StringIds.dspDelayFailureMessage;
            Toast.makeText(getActivity().getApplicationContext(), String.format(getString(resId), device.getSelectedName()),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return applyDelayToDevice((Void[]) params);
        }
    }
}
