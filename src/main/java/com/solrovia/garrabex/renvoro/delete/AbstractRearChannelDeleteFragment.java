package com.solrovia.garrabex.renvoro.delete;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import app.ui.ActionBarFragment;
import app.ui.MediumPriorityAsyncTask;
import app.ui.Toggleable;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.ConnectionListener;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.update.UpdateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerType;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class AbstractRearChannelDeleteFragment extends ActionBarFragment implements ConnectionListener, ZoneEventListener, Toggleable
{
    private enum DeleteState
    {
        // pairing with the rear channel and waiting for the delete; speaker icons blink.
        DELETE_PROGRESS_STATE,

        // delete timed out or failed; the button opens the troubleshooting page.
        DELETE_TROUBLESHOOT_STATE,

        // delete finished; the button returns to the module or the surround sound list.
        DELETE_COMPLETE_STATE,
    }

    /**
     * Seconds each state waits before the timed move to its stateNext entry. -1 marks a state with
     * no timer, and such a state is never scheduled.
     */
    private static final Map stateDelays = new HashMap();
    private static final Map stateNext = new HashMap();

    static
    {
        // Posted as 150 * 1000 = 150000 ms by the caller.
        stateDelays.put(DeleteState.DELETE_PROGRESS_STATE, 150);      // seconds before moving on to the next state.
        stateDelays.put(DeleteState.DELETE_TROUBLESHOOT_STATE, -1);   // no timed transition.
        stateDelays.put(DeleteState.DELETE_COMPLETE_STATE, -1);       // no timed transition.

        // Only the progress state has a successor. The timed chain therefore runs at most once and
        // stops at troubleshooting.
        stateNext.put(DeleteState.DELETE_PROGRESS_STATE, DeleteState.DELETE_TROUBLESHOOT_STATE);    // progress times out into troubleshooting.
    }

    private final String fragmentTag = createFragmentTag();

    private Context context;
    private LocalBroadcastManager navigator;

    // current state of the delete process.
    private DeleteState state = DeleteState.DELETE_PROGRESS_STATE;

    // controller and counter task used to communicate to GarraBex system.
    private GarraBexController controller;
    private PairingCounterTask pairingTask;

    // views used to modify the UI presented to the user to match the set up used.
    private ActionBar actionBar;
    private ImageView statusImage;
    private TextView statusText;
    private Button actionButton;
    private View infoView;
    private View actionView;

    private Map speakerDrawables = new HashMap();
    private List speakerTypes;

    // posts the delayed state transitions on the main thread.
    private Handler handler = new Handler(Looper.getMainLooper());

    // do things delayed if in background
    private List pendingActions = new ArrayList();

    // ---
    // Generalized launcher functions.
    // ---

    /**
     * Pops back to the module fragment.
     */
    private void popToModule()
    {
        popToTag("ModuleFragment");
    }

    /**
     * Pops back to the surround sound list.
     */
    private void popToRenvoRoList()
    {
        popToTag("RenvoRoListFragment");
    }

    /**
     * Generic wrapper to pop to specific states for shared navigation.
     *
     * @param tag The fragment to navigate to.
     */
    private void popToTag(String tag)
    {
        Intent applySingle = new Intent();
        applySingle.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        applySingle.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", tag);
        navigator.sendBroadcast(applySingle);
    }

    /**
     * Change the state for the application layout.
     *
     * @param setupState The new state to set.
     */
    private void setSystemState(final SpeakerHelper.SetupState setupState)
    {
        SpeakerHelper.setSetupState(setupState);
    }

    // ---
    // Generalized start and stop functions.
    // ---

    /**
     * Start the process to delete.
     */
    private void startDeleteProgress()
    {
        // Reset before pairing so that stateRunnable and showState in onResume both start from
        // progress.
        state = DeleteState.DELETE_PROGRESS_STATE;

        // Pairing needs getRearSetup, so readArguments must have run before this.
        startPairing(getRearSetup());

        final int delay = (Integer) stateDelays.get(state);
        handler.postDelayed(stateRunnable, delay * 1000);
    }

    /*
     *  Starts the pairing process.
     */
    private void startPairing(SpeakerLayout setup)
    {
        // Saves the old task's counter through SpeakerHelper before it is replaced.
        cancelPairingTask();    // cancel any old versions and start the new one.

        this.pairingTask = new PairingCounterTask(setup);
        pairingTask.execute();
    }

    /**
     * Cancel the delete process.
     */
    private void cancelDelete(boolean isBack)
    {
        // On back press only the timers stop. The rear channel, the listener and the setup state
        // stay as they are, and onDestroy removes the listener later.
        if (!isBack)
        {
            releaseRearChannel();
            setSystemState(SpeakerHelper.SetupState.IDLE_STATE);
            controller.removeConnectionListener(this);
            SpeakerHelper.setMasterDevice(null);
        }

        // stop piling up messages that don't do anything.
        handler.removeCallbacks(stateRunnable);
        statusImage.removeCallbacks(blinkRunnable);
    }

    /**
     * Cancel pairing and reset counter.
     * If in progress stop the task but save the counter if needed for later.
     */
    private void cancelPairingTask()
    {
        if (pairingTask != null)
        {
            pairingTask.cancel2(true);
            // Read before the field is nulled, so the saved value is the cancelled task's count. A
            // second call finds null and does nothing.
            SpeakerHelper.setPendingDeviceId(pairingTask.getCounter());
            pairingTask = null;
        }
    }

    /**
     * Check if the rear speakers show up as Play-Fi devices again.
     */
    private boolean checkSpeakersPaired()
    {
        boolean isMatch = false;

        List paired = new ArrayList();

        // Collects the paired host id of every Play-Fi group. Duplicates do no harm because the
        // matcher only uses contains.
        List grouped = controller.getDevicesBySource(InputSource.PLAY_FI);

        for(DeviceGroup entry:(List<DeviceGroup>) grouped)
        {
            paired.add(entry.getPairedHostId());
        }

        // check if all the rear speakers are found in the latest device list.
        isMatch = SpeakerListMatcher.matchesSpeakers(paired, getRearSetup());

        // if all rear speakers are back, then finish the delete with success.
        if (isMatch)
            finishDelete(true);

        return isMatch;
    }

    /**
     * Either success or failure at this point. Clean up and show the result.
     */
    private void finishDelete(boolean success)
    {
        // show finished and what status is for the delete.
        if (success)
        {
            // The state is set before the cleanup so that showState below and onResume show the
            // final result.
            state = DeleteState.DELETE_COMPLETE_STATE;
        }
        else
        {
            state = DeleteState.DELETE_TROUBLESHOOT_STATE;
        }

        releaseRearChannel();
        // This sets IDLE_STATE, so the complete state set on the next line has to come after it to
        // remain.
        cancelDelete(false);    // make sure nothing else is going on in preparation for the user exiting screens.

        setSystemState(SpeakerHelper.SetupState.REAR_CHANNEL_DELETE_COMPLETE_STATE);

        // present the finished state.
        if (isAdded())
        {
            // When detached, the result is shown by onResume, which calls showState(state).
            showState(state);
        }
    }

    /**
     * Move out of the delete process due to lost connections.
     * Shows a toast saying delete failed.
     */
    private void onDeviceLost()
    {
        // Runs before the toast so the timers and the pairing stop even while the fragment is in
        // the background.
        cancelDelete(false);

        if (isAdded())
        {
            Toast.makeText(context, "Rear Channel Delete Failed", Toast.LENGTH_SHORT).show();
            popToRenvoRoList();
        }
        else
        {
            // run once the fragment is resumed.
            pendingActions.add(new Runnable()
            {
                // Runs in onResume before showState. The context field set in onCreateView is used
                // then.
                @Override
                public void run()
                {
                    Toast.makeText(context, "Rear Channel Delete Failed", Toast.LENGTH_SHORT).show();
                    popToRenvoRoList();
                }
            });
        }
    }

    /**
     * Release the rear channel
     * and then stop the hosting if there is nothing left using the station.
     */
    private void releaseRearChannel()
    {
        // Order: release the zone, stop the counter, then stop hosting only if no other zone is
        // still active.
        controller.releaseZone(ZoneId.REAR_CHANNEL_ZONE);

        cancelPairingTask();

        // when no zone is left stop hosting.
        final int zoneCount = controller.getZoneCount();
        if (zoneCount == 0)
        {
            controller.stopHosting();
        }
    }

    // ---
    // Per state managed view.
    // ---

    /**
     * Show the state of the screen for the provided state.
     * Regardless of what the current state is.
     *
     * @param state The state to configure the screen to show.
     */
    private void showState(final DeleteState state)
    {
        // -1 means "not set". An actionStatus of -1 leaves the button text unchanged.
        int title = -1;
        int titleStatus = -1;
        int actionStatus = -1;
        boolean showInfo = false;       // visibility of informational panel
        boolean showAction = false;     // visibility of action button panel.

        // based on the status determine the correct content.
        switch (state)
        {
            case DELETE_PROGRESS_STATE:
                titleStatus = getProgressTitle();
                title = StringResourceIds.delete_in_progress_title;
                showInfo = false;                   // no informational panel.
                showAction = false;                 // no action panel.

                // configure the animation view.
                for (SpeakerType entry : (List<SpeakerType>) speakerTypes)
                {
                    // Every type from createSpeakerTypes must map to a resource, otherwise showing
                    // progress throws.
                    int speakerResId = getSpeakerResource(entry);
                    if (speakerResId == -1)
                        throw new IllegalStateException("Speaker Resource Needed for [" + entry + "]");

                    // each speaker gets a transition drawable used for blinking.
                    TransitionDrawable drawable = SpeakerHelper.createTransitionDrawable(context, speakerResId);
                    // Keyed by type, so repeated calls from onResume replace the entries rather
                    // than add to them.
                    speakerDrawables.put(entry, drawable);
                }

                // the stacked main icon and then one layer per speaker type.
                Drawable[] blinking = new Drawable[1 + speakerTypes.size()];

                // Layer 0 is drawn at the bottom, and the speaker layers are drawn over it.
                blinking[0] = ContextCompat.getDrawable(context, getStatusIcon());

                int index = 1;  // start the transition drawable in position 1.
                // Speaker layers follow HashMap order, so their order among themselves is not
                // fixed.
                Iterator iterator = speakerDrawables.values().iterator();
                while (iterator.hasNext())
                {
                    blinking[index] = (Drawable)iterator.next();
                    index++;
                }

                final LayerDrawable overlay = new LayerDrawable(blinking);
                statusImage.setImageDrawable(overlay);
                // FALSE makes the next blink call startTransition. The tag then alternates.
                statusImage.setTag(Boolean.FALSE);      // tag used to track state.

                // The first blink comes 1 s after showing, and each later one 1 s after the last.
                statusImage.postDelayed(blinkRunnable, 1000);

                break;

            case DELETE_COMPLETE_STATE:
                // Entering a final state stops the timeout and the blinking. finishDelete has
                // already released the rear channel and set the setup state.
                cancelDelete(true);
                titleStatus = getCompleteTitle();
                title = StringResourceIds.delete_complete_title;
                actionStatus = title;
                statusImage.setImageResource(getStatusIcon());
                showInfo = true;    // show Informational panel because complete.
                showAction = true;  // action panel because button for next screen.
                break;

            case DELETE_TROUBLESHOOT_STATE:
                cancelDelete(false);
                titleStatus = getTroubleshootTitle();
                title = StringResourceIds.troubleshoot_title;
                actionStatus = StringResourceIds.troubleshoot_button;
                statusImage.setImageResource(getStatusIcon());
                showInfo = true;
                showAction = true;
                break;
        }

        // tint the action bar icon.
        Drawable overflowIcon = DrawableCompat.wrap(ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(context, AttrIds2.action_bar_icon), ResourceIds.default_action_bar_icon).mutate());
        DrawableCompat.setTint(overflowIcon, getResources().getColor(StringIds.action_bar_icon_tint));
        actionBar.setHomeAsUpIndicator(overflowIcon);

        // universally set the value for the Toolbar display.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);

        statusText.setText(titleStatus);

        infoView.setVisibility(showInfo?View.VISIBLE:View.GONE);
        actionView.setVisibility(showAction?View.VISIBLE:View.GONE);

        // Progress leaves actionStatus at -1, so the button keeps its earlier text.
        if (actionStatus != -1)
            actionButton.setText(actionStatus);
    }

    /**
     * Cleans up when moving into a final state.
     *
     * @param deleteState The new state the fragment is moving to.
     *
     * @return true to skip showing the new state; always false.
     */
    private boolean cancelForState(DeleteState deleteState)
    {
        // Only final states trigger cleanup. The result is always false, so the caller always
        // shows the new state.
        switch (deleteState)
        {
            case DELETE_COMPLETE_STATE:
            case DELETE_TROUBLESHOOT_STATE:
                cancelDelete(false);
                break;
        }

        return false;
    }

    private final Runnable stateRunnable = new Runnable()
    {
        /*
         *  Moves to the next state when the current one times out.
         */
        @Override
        public void run()
        {
            // Runs only after the progress timeout, whose successor is troubleshooting. A state
            // without a successor would give null, and the switch in cancelForState throws on
            // null.
            final DeleteState nextState = (DeleteState) stateNext.get(state);

            final StringBuilder buf = new StringBuilder("State Transition [");
            buf.append(state).append("] Next State [");
            buf.append(nextState).append("]");

            // Cleanup runs even when the fragment is detached. The view is then brought up to date
            // in onResume.
            boolean shouldSkip = cancelForState(nextState);

            if (isAdded() && !shouldSkip)
            {
                showState(nextState);
            }

            // Updated after showState, which works from its argument rather than this field.
            state = nextState;

            // The chain continues only if the new state has its own successor. Troubleshooting has
            // none, so no further post is made.
            final DeleteState upNext = (DeleteState) stateNext.get(nextState);

            if (upNext != null)
            {
                final int delay = (Integer) stateDelays.get(nextState);
                handler.postDelayed(this, delay * 1000);
            }
        }
    };

    private Runnable blinkRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The tag is set to a Boolean before the first post, both in showState and in onPause.
            Boolean isReverse = (Boolean) statusImage.getTag();

            if(isReverse)
            {
                for (Object type : speakerTypes)
                {
                    Drawable entry = (Drawable)speakerDrawables.get(type);

                    if (entry instanceof TransitionDrawable)
                    {
                        ((TransitionDrawable)entry).reverseTransition(1000);
                    }
                }
            }
            else
            {
                for (Object type : speakerTypes)
                {
                    Drawable entry = (Drawable)speakerDrawables.get(type);

                    if (entry instanceof TransitionDrawable)
                    {
                        ((TransitionDrawable)entry).startTransition(1000);
                    }
                }
            }

            statusImage.setTag(Boolean.valueOf(!isReverse));

            // Reposts forever. Only removeCallbacks in cancelDelete or onPause stops it.
            statusImage.postDelayed(this, 1000);
        }
    };

    // ---
    // managed fragment methods
    // ---

    @Override
    public void onPause()
    {
        super.onPause();

        final StringBuilder buf = new StringBuilder("onPause [");
        buf.append(AbstractRearChannelDeleteFragment.this).append("]");

        // stop animations until the fragment is resumed.
        statusImage.removeCallbacks(blinkRunnable);
        // Resetting both the tag and the transitions makes the blinking restart from the first
        // frame when onResume shows progress again.
        statusImage.setTag(Boolean.FALSE);

        for (Object typeKey : speakerTypes)
        {
            SpeakerType type = (SpeakerType)typeKey;
            Drawable entry = (Drawable)speakerDrawables.get(type);

            if (entry instanceof TransitionDrawable)
            {
                ((TransitionDrawable)entry).resetTransition();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        final StringBuilder buf = new StringBuilder("onResume [");
        buf.append(AbstractRearChannelDeleteFragment.this).append("]");

        // Deferred actions run before showState, and the list is cleared so each one runs once.
        for(Object entry:pendingActions)
        {
            Runnable runnable = (Runnable)entry;

            runnable.run();
        }
        pendingActions.clear();

        // call the show state method in case status changes while going or getting backed into.
        showState(state);
    }

    @Override
    public void onAttach(Context appContext)
    {
        final StringBuilder buf = new StringBuilder("onAttach [");
        buf.append(AbstractRearChannelDeleteFragment.this).append("]");

        // Taken before super.onAttach. popToTag relies on it.
        navigator = LocalBroadcastManager.getInstance(appContext);

        super.onAttach(appContext);
    }

    @Override
    public final void onCreate(final Bundle icicle)
    {
        final StringBuilder buf = new StringBuilder("onCreate [");
        buf.append(AbstractRearChannelDeleteFragment.this).append("]");

        // Declared final so the order holds: arguments, listener, speaker types, then the delete
        // starts. Pairing and the 150 s timer begin before any view exists.
        super.onCreate(icicle);

        readArguments(icicle);

        setHasOptionsMenu(true);

        controller = GarraBexController.getInstance();
        // Removed in cancelDelete(false) and again in onDestroy, which covers the back-press path.
        controller.addListener(this);

        speakerTypes = createSpeakerTypes();

        startDeleteProgress();
    }

    @Override
    public final boolean isToggled()
    {
        final StringBuilder buf = new StringBuilder("onBackPressed [");
        buf.append(AbstractRearChannelDeleteFragment.this).append("]");

        // Back press stops only the timers. Returning true reports the press as handled.
        cancelDelete(true);

        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        LayoutInflater contextInflater;
        View retValue;

        final StringBuilder buf = new StringBuilder("onCreateView [");
        buf.append(AbstractRearChannelDeleteFragment.this).append("]");

        // inflate with the fragment's own theme.
        Context wrapper = new ContextThemeWrapper(inflater.getContext(), ResourceIdsSetSeven.rear_channel_theme);

        // the context for reference when passing along for services.
        context = wrapper;

        contextInflater = (LayoutInflater) wrapper.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        retValue = contextInflater.inflate(ResourceIdsSetOne.rear_channel_delete_fragment, container, false);

        statusImage = retValue.findViewById(ViewIds.status_image);
        statusText = retValue.findViewById(ViewIds.status_text);
        actionButton = retValue.findViewById(ViewIds.action_button);
        infoView = retValue.findViewById(ViewIds.info_panel);
        actionView = retValue.findViewById(ViewIds.action_panel);

        // see if there's an action bar
        final FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity)
        {
            actionBar = ((AppCompatActivity)activity).getSupportActionBar();
        }

        if (actionBar == null)
        {
            // showState depends on the support action bar, so the fragment refuses to run without
            // one.
            throw new UnsupportedOperationException("Fragment not supported without ActionBar");
        }

        // color the action bar title when a color is provided.
        if (getBackgroundColorResId() != -1)
        {
            SpannableString s = new SpannableString(actionBar.getTitle());
            s.setSpan(new ForegroundColorSpan(getResources().getColor(getBackgroundColorResId())), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            actionBar.setTitle(s);
        }

        if (shouldShowSeparator())
        {
            actionBar.setBackgroundDrawable(getBackgroundDrawable());
        }

        actionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the state at click time. In progress a click does nothing.
                switch (state)
                {
                    case DELETE_COMPLETE_STATE:
                        boolean updateEntry = isUpdateEntry();
                        boolean updating = false;
                        if (updateEntry)
                            updating = UpdateManager.getInstance().isUpdateRunning();

                        // The update check is made only for update entries. Module is chosen only
                        // when the update has finished.
                        if(updateEntry && !updating)
                            popToModule();          // return to the module when entered from an update that is no longer running.
                        else
                            popToRenvoRoList();
                        break;

                    case DELETE_TROUBLESHOOT_STATE:
                        Uri uri = Uri.parse("http://www.vendor.example/support/trouble_shooting.html");
                        ApplicationSingleton.openUri(v.getContext(), uri);
                        break;
                }
            }
        });

        return retValue;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        final StringBuilder buf = new StringBuilder("onDestroy [");
        buf.append(AbstractRearChannelDeleteFragment.this).append("]");

        controller.removeConnectionListener(this);
    }


    // ---
    // GarraBex Controller listener.
    // ---

    @Override
    public void onZoneEvent(final ControllerEvent speakerEvent, final String speakerLayout, final ZoneId zoneId)
    {
        // Only rear channel zone events drive the delete. Events from other zones can only trigger
        // a recheck of the device list.
        switch (zoneId)
        {
            case REAR_CHANNEL_ZONE:
                switch (speakerEvent)
                {
                    case STATE_PAIRED:
                    {
                        final StringBuilder buf = new StringBuilder("Pairing successfully, Setup [");
                        buf.append(getRearSetup()).append("]");

                        // Pairing succeeded, so the counter stops and the speakers are asked to
                        // give up the setup.
                        cancelPairingTask();

                        setSystemState(SpeakerHelper.SetupState.REAR_CHANNEL_DELETE_IN_PROGRESS_STATE);

                        controller.refresh();
                    }
                    break;

                    case COMMUNICATION_LOST:
                    // Losing the rear channel is not a failure here. The delete succeeds if all
                    // rear speakers reappear.
                    case STATE_UNPAIRED:
                    {
                        final StringBuilder buf = new StringBuilder("Communication Lost [");
                        buf.append(speakerEvent).append("], Setup [").append(getRearSetup()).append("] in State [");
                        buf.append(state).append("]");

                        // finish the delete if all rear speakers are back in the device list.
                        checkSpeakersPaired();
                    }
                    break;

                    case TAKEN_OVER_MCU:
                    {
                        final StringBuilder buf = new StringBuilder("MCU Take Over [");
                        buf.append(speakerEvent).append("], Setup [").append(getRearSetup()).append("]");

                        // report the unexpected source switch.
                        Throwable exc = new Throwable("Source switch during delete");
                        DebugLogger.logException(exc);
                    }
                    break;

                    case TAKEN_OVER:
                        // The take-over throws and ends the app's flow. It is not handled as a
                        // failed delete.
                        throw new IllegalStateException("Master while being deleted can't be taken over");

                    case POWER_OFF:
                    {
                        final StringBuilder buf = new StringBuilder("Device Connection Lost [");
                        buf.append(speakerEvent).append("], Setup [").append(getRearSetup()).append("]");

                        onDeviceLost();
                    }
                    break;

                    case STATE_REAR_CHANNEL_DELETE_SUCCEED:
                    {
                        final StringBuilder buf = new StringBuilder("RCN Delete Successful, Setup [");
                        buf.append(getRearSetup()).append("]");

                        finishDelete(true);
                    }
                    break;

                    case STATE_REAR_CHANNEL_DELETE_FAILED:
                    {
                        final StringBuilder buf = new StringBuilder("RCN Delete Failed, Setup [");
                        buf.append(getRearSetup()).append("]");

                        finishDelete(false);
                    }
                    break;
                }
                break;

            default:
                switch (speakerEvent)
                {
                    case NETWORK_HAS_CHANGED:
                    case FOUND_DEVICES:
                        // while still deleting and not paired, check whether the rear speakers are back.
                        if (controller.isZoneActive(ZoneId.REAR_CHANNEL_ZONE) == false)
                        {
                            if (state == DeleteState.DELETE_PROGRESS_STATE)
                            {
                                checkSpeakersPaired();
                            }
                        }
                        break;
                }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        final StringBuilder buf = new StringBuilder("onDestroyView [");
        buf.append(AbstractRearChannelDeleteFragment.this).append("]");

        // Stops the counter when the view goes and keeps its count through SpeakerHelper.
        cancelPairingTask();
    }

    // ---
    // Counter task.
    // ---

    private class PairingCounterTask extends MediumPriorityAsyncTask
    {
        private SpeakerLayout setup;
        /**
         * Counts 1-second ticks, up to 25, so the task waits about 25 s at most.
         */
        private int counter = 0;

        PairingCounterTask(final SpeakerLayout setup)
        {
            this.setup = setup;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A counter that ran out (not cancelled by a pairing) is handled as a failed pairing.
            onPairingFailed((Void) result);
        }

        @Override
        protected void onPreExecute2()
        {
            try
            {
                // A refused pairing request is ignored. The counter still runs and the setup state
                // is still set.
                controller.pairSpeakers(setup, InputSource.REAR_CHANNEL);
            }
            catch (DeviceGroup.ControllerException ce)
            {
                // ignored.
            }

            setSystemState(SpeakerHelper.SetupState.PAIRING_IN_PROGRESS_STATE);
        }

        protected Void doInBackground2(Void... params)
        {
            // Ends after 25 passes without cancelling itself, and then returns null.
            while (!isCancelled() && counter < 25)
            {
                try
                {
                    StringBuilder buf = new StringBuilder("PairingCounterTask - Counter [");
                    buf.append(counter).append("]");

                    // An interrupted sleep still counts as a tick.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    // don't care count remains.
                }

                // An active rear zone means pairing took, so the task cancels itself.
                if (controller.isZoneActive(ZoneId.REAR_CHANNEL_ZONE))
                {
                    StringBuilder buf = new StringBuilder("Paired to device [");
                    buf.append(setup);
                    buf.append("], Cancel PairingCounterTask");

                    cancel2(true);
                }
                counter++;
            }
            return null;
        }

        protected void onPairingFailed(Void result)
        {
            StringBuilder buf = new StringBuilder("Pairing failed [");
            buf.append(this).append("]");

            Toast.makeText(context, StringResourceIds.pairing_failed, Toast.LENGTH_SHORT).show();

            // Reset first, so cancelPairingTask below saves 0 as the pending id if this is the
            // current task.
            counter = 0;

            releaseRearChannel();
            cancelDelete(false);
            cancelPairingTask();
            popToRenvoRoList();
        }

        int getCounter()
        {
            return counter;
        }

        /**
         * Forwards the untyped call to the Void version above.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            return doInBackground2((Void[]) params);
        }
    }

    // ---
    // Handle abstraction methods
    // ---

    protected abstract String createFragmentTag();

    /**
     * Called from onCreate before any other abstract method. The values it reads must be ready for
     * getRearSetup.
     */
    protected abstract void readArguments(final Bundle savedInstanceState);

    /**
     * Used for pairing and speaker matching. It must be non-null after readArguments, because the
     * matcher calls getUniqueDevices on it.
     */
    protected abstract SpeakerLayout getRearSetup();

    protected abstract boolean isUpdateEntry();

    /**
     * Each entry needs a resource from getSpeakerResource other than -1.
     */
    protected abstract List createSpeakerTypes();

    /**
     * Returns -1 for an unknown type, which makes showState throw.
     */
    protected abstract int getSpeakerResource(SpeakerType type);

    /**
     * Used as the bottom layer during progress and on its own in the final states.
     */
    protected abstract int getStatusIcon();

    protected abstract int getProgressTitle();

    protected abstract int getCompleteTitle();

    protected abstract int getTroubleshootTitle();
}
