/*
 * Shows a themed progress view for one line-in setup step and, once a subclass calls
 * finishOrPoll(false), polls the controller once a second to see whether the source device's
 * session exists and holds exactly the chosen output devices. onCreate unpacks the fragment
 * arguments into protected fields that subclasses read, and onCreateView builds the view and sets
 * the context that later toasts use. checkRunnable runs on the main looper and re-posts itself
 * until the devices match or the attempt limit is passed. It then hands the outcome to one of
 * three abstract callbacks. finishOrPoll(true) instead ends the flow by sending a finish broadcast
 * through the local broadcast manager.
 */
package com.solrovia.garrabex.linein.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.MenuItemInfo;
import app.linein.LineInSourceResolver;
import app.ui.Toggleable;

import com.solrovia.garrabex.linein.LineInModeEnum;
import com.solrovia.garrabex.linein.GarraBexDeviceWrapper;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import databinding.LineInSetupProgressLayoutBinding;

/**
 * Subclasses supply the tag, the attempt limit and the title resource, and decide what each poll
 * outcome does.
 */
abstract class LineInPollingFragment extends Fragment implements Toggleable {
    /**
     * createTag() and createMaxAttempts() are called from field initializers, which run inside the
     * superclass constructor before any subclass field is set, so overrides must not depend on
     * subclass state.
     */
    protected final String TAG = createTag();

    /**
     * Counts re-posted polls; nothing resets it, so a second round of polling in the same retained
     * instance continues from the earlier count.
     */
    private int attempts;
    /**
     * Bound to the main looper, so checkRunnable and the outcome callbacks it calls run on the UI
     * thread, where toasts and broadcasts are made.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read once at construction; the poll gives up only when attempts exceeds this value, so a
     * full run makes maxAttempts + 2 checks.
     */
    private final int maxAttempts = createMaxAttempts();

    protected LocalBroadcastManager broadcaster;

    protected GarraBexController controller;

    /**
     * Themed context assigned in onCreateView; toasts in this class and its subclasses use it, so
     * they depend on the view having been created.
     */
    protected Context context;

    protected DeviceGroup sourceDevice;

    protected String sourceInput;

    protected LineInModeEnum mode;

    /**
     * One poll: snapshot the controller state, find the session named after the source's paired
     * host id, then finish, give up or try again a second later.
     */
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // Check if we have our session and if all of our devices are there
            TreeMap<String, DeviceGroup> deviceMap = new TreeMap<>();
            AtomicReference<List<PlaybackState>> groupsReference = new AtomicReference<>();
            AtomicReference<List<DeviceGroup>> knownReference = new AtomicReference<>();
            AtomicReference<List<DeviceGroup>> zoneReference = new AtomicReference<>();
            AtomicReference<List<DeviceGroup>> unpairedReference = new AtomicReference<>();
            // collectState fills the map and all four references, but only the playback-state list
            // is read below.
            controller.collectState(deviceMap, groupsReference, zoneReference, knownReference, unpairedReference);

            boolean foundSelf = false;
            boolean found = false;

            List<PlaybackState> collected = groupsReference.get();
            // A null list counts the same as a missing session and costs one attempt.
            if (collected != null) {
                for (PlaybackState session : collected) {
                    // Sessions are matched by name against the source's paired host id; the first
                    // match decides, even if its device set differs.
                    if (sourceDevice.getPairedHostId().equals(session.getName())) {
                        found = matchesOutputDevices(session);
                        foundSelf = true;
                        break;
                    }
                }
            }

            new StringBuilder().append("Checking Attempts [").append(attempts).append("]")
                               .append(" for [").append(sourceDevice.getSelectedName()).append("]")
                               .append(" session found [").append(foundSelf).append("]")
                               .append(" all devices found [").append(found).append("]");

            // Trace with maxAttempts 10: the checks at attempts 0 through 10 fail the limit test
            // and re-post, and the check at attempts 11 gives up, so twelve checks span about
            // eleven seconds.
            if (found) {
                onAllDevicesFound();
            }
            else if (attempts > maxAttempts) {
                // At the limit, a session that exists but with the wrong devices counts as
                // partial; no session at all counts as not found.
                if (foundSelf) {
                    onPartialDevicesFound();
                }
                else {
                    onSessionNotFound();
                }
            }
            else {
                attempts++;
                // Each poll schedules at most one follow-up, and onDestroy removes any that is
                // still queued.
                handler.postDelayed(checkRunnable, 1000);
            }
        }
    };

    /**
     * Compares the two lists as multisets of paired host ids, ignoring order but counting
     * duplicates. sessionDevices holds the output ids and garraBexDevices holds the session ids. For
     * example, outputs [A,B] against session [B,A] gives true, and outputs [A,A] against session
     * [A] gives false.
     */
    private boolean matchesOutputDevices(PlaybackState session) {
        List<String> sessionDevices = new ArrayList<>();
        List<String> garraBexDevices = new ArrayList<>();

        for (final DeviceGroup deviceEntry : outputDevices) {
            sessionDevices.add(deviceEntry.getPairedHostId());
        }

        for (final DeviceGroup sessionEntry : (List<DeviceGroup>) session.getSortedEntries()) {
            garraBexDevices.add(sessionEntry.getPairedHostId());
        }

        // Each session id cancels one equal output id. For outputs [A,B,C] and session [A,B], A
        // and B leave both lists, [C] stays in sessionDevices, and the result is false.
        final Iterator<String> iterator = garraBexDevices.iterator();
        while (iterator.hasNext()) {
            final String garraBexDevice = iterator.next();

            if (sessionDevices.remove(garraBexDevice)) {
                iterator.remove();
            }
        }

        return sessionDevices.isEmpty() && garraBexDevices.isEmpty();
    }

    protected PlaybackState session;

    protected abstract void onSessionNotFound();

    protected abstract void onPartialDevicesFound();

    protected abstract void onAllDevicesFound();

    /**
     * backNav true ends the flow by broadcasting the finish action; false starts polling at once
     * on the main thread.
     */
    protected void finishOrPoll(boolean backNav) {
        if (backNav) {
            final Intent resetIntent = new Intent("com.solrovia.garrabex.linein.ui.finish_line_in");
            broadcaster.sendBroadcast(resetIntent);
        } else {
            handler.post(checkRunnable);
        }
    }

    protected List<DeviceGroup> outputDevices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate [").append(this).append("]");
        super.onCreate(savedInstanceState);
        // Keeps this instance, its fields and any queued poll across configuration changes rather
        // than rebuilding them from the arguments.
        setRetainInstance(true);

        Bundle arguments = getArguments();

        session = (PlaybackState) arguments.getSerializable("com.solrovia.garrabex.linein.ui.session_extra");

        // A source device argument wins; without one, the session's leader entry is used.
        // RedistributionFragment.newInstance passes no source device, so there the leader supplies
        // it whenever a session is given.
        if ((sourceDevice = (DeviceGroup) arguments.getSerializable("com.solrovia.garrabex.linein.ui.source_device_extra")) == null && session != null) {
            sourceDevice = session.getLeaderEntry();
        }

        sourceInput = arguments.getString("com.solrovia.garrabex.linein.ui.source_input_extra");

        mode = (LineInModeEnum) arguments.getSerializable("com.solrovia.garrabex.linein.ui.mode_extra");

        // The wrappers are unwrapped into plain DeviceGroup values; this list argument must be
        // present, since it is iterated directly.
        List<GarraBexDeviceWrapper> wrappedOuputDevices = arguments.getParcelableArrayList("com.solrovia.garrabex.linein.ui.output_device_list_extra");

        List<DeviceGroup> deviceEntries = new ArrayList<>();

        for (final GarraBexDeviceWrapper wrapper : wrappedOuputDevices) {
            deviceEntries.add(wrapper.getDevice());
        }

        outputDevices = deviceEntries;

        controller = GarraBexController.getInstance();

        broadcaster = LocalBroadcastManager.getInstance(getContext());
    }

    @Override
    public void onDestroy() {
        // Drops any queued poll so checkRunnable cannot call back into a destroyed fragment.
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }

    /**
     * Every call shows the back-pressed toast and returns false; the method is final, so every
     * subclass behaves the same way.
     */
    @Override
    public final boolean isToggled() {
        new StringBuilder().append("onBackPressed [").append(this).append("]");
        Toast.makeText(context, StringResourceIds.backPressedMessage, Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The themed context is kept in the shared field for later toasts, and the layout is
        // inflated through it so the progress theme applies.
        context = new ContextThemeWrapper(inflater.getContext(), ResourceIdsSetSeven.lineInProgressTheme);
        LayoutInflater localInflater = LayoutInflater.from(context);
        LineInSetupProgressLayoutBinding binding = DataBindingUtil.inflate(localInflater, ResourceIdsSetOne.lineInProgressLayout, container, false);

        // The title is the format string filled with the source's selected name, so sourceDevice
        // must already be set by onCreate.
        final String title = String.format(getString(StringResourceIds.progressTitleFormat), sourceDevice.getSelectedName());

        MenuItemInfo menuItemInfo = new MenuItemInfo(getTitleResId(), LineInSourceResolver
                .getSourceIconId(getActivity(), sourceDevice, false, mode),
                sourceDevice.getSelectedName(), title);

        binding.setMenuItemInfo(menuItemInfo);

        return binding.getRoot();
    }

    protected abstract String createTag();

    protected abstract int createMaxAttempts();

    protected abstract int getTitleResId();
}
