/*
 * Shows the startup permissions that are still missing (location, battery optimization exemption,
 * phone state and notifications) as a list, and runs their requests one step at a time. Tapping an
 * item opens that permission's explanation dialog, while advancePermissionFlow asks
 * PermissionChecker what is missing and picks the next step. The batteryOptRequested and
 * readPhoneStateRequested flags survive the trip to another screen, so onResume can record the
 * outcome in preferences and continue the chain. Some of those preference keys are read back by
 * PermissionChecker, which removes a recorded step. Dialog visibility is saved in saveResultSet
 * and reopened in onCreate.
 */
package app.permissions;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import app.ui.ActionCallbacks;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.RuntimePermissionsHelper;
import app.ui.Toggleable;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexApplication;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;

import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Fragment responsible for showing the permission flow
 */
public class StartupPermissionFragment extends BaseStaticListFragment implements Toggleable, ActionCallbacks {

    /**
     * Set as the payload of each list item built in getDummyItems, and read back in
     * onListItemClick to choose which explanation dialog to show.
     */
    public enum PermissionType {
        LOCATION,
        BATTERY_OPTIMIZATION,
        READ_PHONE_STATE,
        NOTIFICATION
    }

    /**
     * Handles the coarse and fine location permissions. It is created in onCreate, so isStepDone,
     * getDummyItems and advancePermissionFlow all need onCreate to have run first.
     */
    private RuntimePermissionsHelper permissionHelper;

    private View scrollShadow;
    /**
     * All five dialogs are built in onCreate. isToggled, onListItemClick and saveResultSet use
     * them without null checks.
     */
    private AlertDialog locationDialog, batteryOptimizationDialog, closeAppDialog, notificationDialog, readPhoneStateDialog;
    /**
     * The bundle keys record which dialog was open. saveResultSet writes them and onCreate reads
     * them; pausePhoneCallDialogKey belongs to readPhoneStateDialog.
     */
    private static String closeAppDialogKey = "com.solrovia.garrabex.startup.close_app_dialog";
    private static String notificationDialogKey = "com.solrovia.garrabex.startup.notification_permission_dialog";
    private static String pausePhoneCallDialogKey = "com.solrovia.garrabex.startup.pause_phone_call_dialog";
    private static String batteryOptimizationDialogKey = "com.solrovia.garrabex.startup.battery_optimization_dialog";
    private static String locationDialogKey = "com.solrovia.garrabex.startup.location_permission_dialog";
    /**
     * Each flag is set just before the app leaves this screen for the battery settings page or the
     * phone-state request. onResume clears it and uses it to tell which step has just come back.
     */
    private boolean batteryOptRequested, readPhoneStateRequested;
    private boolean notificationRequested = false;
    private ApplicationSingleton controller;
    private final String logTag = "StartupPermissionFragment";
    private TextView skipView;
    protected LocalBroadcastManager localBroadcastManager;
    /**
     * Its checks read preference keys that this fragment writes, so writing a key here changes
     * what later checks return.
     */
    private PermissionChecker permissionChecker = PermissionChecker.getInstance();
    /**
     * onBindActions and onUnbindActions set this flag and onDataChanged clears it. While it is
     * set, the flow can move past the location step without a grant.
     */
    private boolean permissionsSkipped = false;

    /**
     * Check whether this step of the permission flow is done. Done means granted or skipped.
     * @return true if the current permission step has been handled
     */
    private boolean isStepDone() {
        // When this is false, advancePermissionFlow keeps handing control to the location helper,
        // even if other permissions are also missing.
        return permissionHelper.hasPermissions() || permissionsSkipped;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Taken from the attach context because onAttach runs before onCreate and the flow methods
        // broadcast through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Get the key for the saved data
     */
    @Override
    protected String getDataKey() {
        // The log tag string also serves as the key for the saved data.
        return logTag;
    }

    @Override
    /**
     * Correctly return the appropriate resource id
     */
    protected int getLayoutId2() {
        return ResourceIdsSetOne.layoutStartupPermission;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldShowLogo() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeStartupPermission;
    }

    @Override
    protected Drawable getNavigationIcon() {
        Drawable navigationIcon = ContextCompat.getDrawable(getThemedContext(), ResourceIds.navigationIcon);
        // mutate() gives this drawable its own state, so tinting it does not recolor other uses of
        // the same resource.
        Drawable wrappedIcon = DrawableCompat.wrap(navigationIcon.mutate());
        DrawableCompat.setTint(navigationIcon, ContextCompat.getColor(getThemedContext(), StringIds.navigationIconTint));
        return wrappedIcon;
    }

    @Override
    protected int getTitleColor() {
        return StringIds.titleColor;
    }

    @Override
    protected Drawable getLogo() {
        // The logo is a solid color block taken from a color resource, not an image.
        return new ColorDrawable(ContextCompat.getColor(getThemedContext(), StringIds.logoBackgroundColor));
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.subtitle);
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.createContentView(context, parent, savedInstanceState);

        ListView listView = getListView();
        listView.setDivider(null);

        // Add the header.
        View header = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIdsSetOne.layoutStartupHeader, null);
        // The header is added as not selectable. It still counts in getCount, which the scroll
        // shadow check below relies on.
        listView.addHeaderView(header, null, false);

        skipView = view.findViewById(ViewIds.skipViewId);
        skipView.setText(getString(StringResourceIds.learnMoreText));
        // The skip link calls advancePermissionFlow directly and leaves permissionsSkipped
        // unchanged.
        skipView.setOnClickListener(this::onSkipClicked);

        scrollShadow = view.findViewById(ViewIds.scrollShadowId);

        // Add a listener to the list so that the scroll shadow can be hidden as appropriate.
        ViewTreeObserver viewTreeObserver = listView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener runs on every layout pass, including after items change. For
                // example, with one header and four items, getCount is 5; if the last visible
                // position is 4, then 4 + 1 == 5, so the list is at the bottom and the shadow is
                // hidden.
                if (getListView().getLastVisiblePosition() + 1 == getListView().getCount()) {
                    // If we are at the bottom, we hide the shadow.
                    getScrollShadow().setVisibility(View.INVISIBLE);
                } else {
                    getScrollShadow().setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }

    /**
     * Return the scroll shadow view
     */
    private View getScrollShadow() {
        return scrollShadow;
    }

    private void onSkipClicked(View v) {
        // Because permissionsSkipped stays as it is, the location step still blocks the later
        // steps unless it was already skipped.
        advancePermissionFlow();
    }

    @Override
    public boolean isToggled() {
        // Every call shows the close-app confirmation and returns false.
        closeAppDialog.show();
        return false;
    }

    @Override
    public void onDataChanged() {
        // A data change clears any earlier skip, so the location step is judged afresh before the
        // flow moves on.
        permissionsSkipped = false;
        advancePermissionFlow();
    }

    private void onConfirmClose(DialogInterface dialog, int which) {
        // Confirming only launches the home screen intent; this fragment and its activity are not
        // finished here.
        goToHome();
    }

    /**
     * Creates an explanation dialog. The close-app dialog is not cancelable and offers
     * confirm/cancel buttons; the others show a title and an OK button.
     * @param titleId
     * @param messageId
     * @param isCloseAppDialog
     * @return the created dialog
     */
    private AlertDialog createPermissionDialog(int titleId, int messageId, boolean isCloseAppDialog) {
        // For the close-app dialog titleId is ignored, because only the message and the two
        // buttons are set.
        AlertDialog.Builder dialogBuilder = DialogHelper.createDialogBuilder(requireContext());

        dialogBuilder.setMessage(messageId);

        if(isCloseAppDialog) {
            // Back presses and outside touches cannot dismiss this dialog, so the user has to pick
            // confirm or cancel.
            dialogBuilder.setCancelable(false);

            dialogBuilder.setPositiveButton(StringResourceIds.closeAppConfirm, (dialog, which) -> onConfirmClose(dialog, which));
            dialogBuilder.setNegativeButton(StringResourceIds.closeAppCancel, (dialog, which) -> dismissDialog(dialog, which));
        } else {
            dialogBuilder.setTitle(titleId);
            dialogBuilder.setPositiveButton(StringResourceIds.okButton, (dialog, which) -> dismissInfoDialog(dialog, which));
        }

        return dialogBuilder.create();
    }

    /**
     * Shows the explanation dialog for the tapped permission.
     */
    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig config) {
        // The cast relies on every item coming from getDummyItems, which always sets a
        // PermissionType payload.
        PermissionType permissionType = (PermissionType) config.getPayload();

        switch(permissionType) {
            case LOCATION:
                locationDialog.show();
                break;
            case BATTERY_OPTIMIZATION:
                batteryOptimizationDialog.show();
                break;
            case READ_PHONE_STATE:
                readPhoneStateDialog.show();
                break;
            case NOTIFICATION:
                notificationDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBindActions() {
        // Binding marks the location step as skipped, so the flow can go on to battery, phone
        // state or notifications.
        permissionsSkipped = true;
        advancePermissionFlow();
    }

    @Override
    public void onUnbindActions() {
        // Unbinding does the same as binding: it marks the location step skipped and then
        // advances.
        permissionsSkipped = true;
        advancePermissionFlow();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1001 is the request code passed in requestNotificationPermission; any other code belongs
        // to the location helper.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GarraBexApplication.createNotificationChannels(requireContext().getApplicationContext());
            }
            notificationRequested = false;
            // The request is recorded as done only when the checker no longer needs it. On a
            // grant, notifications become enabled and true is written. On a denial, notifications
            // stay disabled and the stored flag is still false, so false is written and the step
            // can be offered again.
            controller.putBooleanPref("com.solrovia.garrabex.speaker.source.request.key.request_notification_permission",
                    !permissionChecker.needsNotificationPermission());
            // Completion is broadcast whether the notification permission was granted or denied.
            localBroadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.startup.permission.action_complete"));
        } else {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The order of steps is battery exemption, then phone state, then notifications, and the
     * helper's location request comes last. Each later branch repeats the negations of the earlier
     * ones. Example: location granted, battery exemption recorded, phone state granted,
     * notifications missing on Android 13+, so showNotificationStep runs. If location is neither
     * granted nor skipped, isStepDone is false and control always goes to requestIfNeeded.
     */
    private void advancePermissionFlow() {
        // When nothing is missing, the notification channels are created and completion is
        // broadcast without showing any step.
        if (!permissionChecker.shouldShowStartupPermissions()) {
            GarraBexApplication.createNotificationChannels(requireContext().getApplicationContext());
            localBroadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.startup.permission.action_complete"));
        } else if (isStepDone() && permissionChecker.needsBatteryOptimizationRequest()) {
            openBatteryOptimizationSettings();
        } else if (isStepDone() && !permissionChecker.needsBatteryOptimizationRequest()
                && permissionChecker.needsReadPhoneStatePermission()) {
            requestReadPhoneStatePermission(true);
        } else if (isStepDone() && !permissionChecker.needsBatteryOptimizationRequest()
                && !permissionChecker.needsReadPhoneStatePermission()
                && permissionChecker.needsNotificationPermission()) {
            showNotificationStep();
        } else {
            permissionHelper.requestIfNeeded();
        }
    }

    private void openBatteryOptimizationSettings() {
        // The flag is set before startActivity so that the onResume after the user returns records
        // the result.
        batteryOptRequested = true;

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package URI tells the system settings screen which app the exemption request is for.
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));

        startActivity(intent);
    }

    private void requestReadPhoneStatePermission(boolean skipPermissionRationale) {
        // The request itself is made by whatever receiver handles this local broadcast. This
        // fragment only marks it pending so that the next onResume records the outcome.
        readPhoneStateRequested = true;

        // Request permission for read phone state.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.speaker.main.action.request_read_phone_state");
        intent.putExtra("com.solrovia.garrabex.speaker.main.action.extra.request_permission_dialog_data",
                true);
        intent.putExtra("com.solrovia.garrabex.speaker.main.action.extra.request_permission_dialog_skip_rationale",
                skipPermissionRationale);
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Requests notification permission when not yet granted, otherwise creates the notification channels.
     */
    private void requestNotificationPermission() {
        FragmentActivity activity = getActivity();
        Context context = getContext();
        // When the fragment is detached, nothing happens and no result arrives.
        if (activity != null && context != null) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The result comes back through onRequestPermissionsResult with code 1001.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
            } else {
                GarraBexApplication.createNotificationChannels(requireContext().getApplicationContext());
            }
        }
    }

    // Requests the notification permission on Android 13+, otherwise just creates the notification channels.
    private void showNotificationStep() {
        notificationRequested = true;

        // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so the channels are
        // created directly without a request.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission();
        } else {
            GarraBexApplication.createNotificationChannels(requireContext().getApplicationContext());
        }
    }

    @Override
    protected List getDummyItems() {
        List<ListItemConfig> items = new ArrayList<>();

        // Items are added in a fixed order (location, battery, phone state, notifications), each
        // only while still missing. With nothing missing the list is empty.
        if (!permissionHelper.hasPermissions()) {
            ListItemConfig config = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);
            config.setTitle(getString(StringResourceIds.locationItemTitle));
            config.setKey(getString(StringResourceIds.locationItemSubtitle));
            config.setIcon(ContextCompat.getDrawable(requireActivity(), ResourceIds.locationIcon));
            config.setPayload(PermissionType.LOCATION);
            items.add(config);
        }

        if (permissionChecker.needsBatteryOptimizationRequest()) {
            ListItemConfig config = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);
            config.setTitle(getString(StringResourceIds.batteryOptimizationItemTitle));
            config.setKey(getString(StringResourceIds.batteryOptimizationItemSubtitle));
            config.setIcon(ContextCompat.getDrawable(requireActivity(), ResourceIds.batteryOptimizationIcon));
            config.setPayload(PermissionType.BATTERY_OPTIMIZATION);
            items.add(config);
        }

        if (permissionChecker.needsReadPhoneStatePermission()) {
            ListItemConfig config = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);
            config.setTitle(getString(StringResourceIds.readPhoneStateItemTitle));
            config.setKey(getString(StringResourceIds.readPhoneStateItemSubtitle));
            config.setIcon(ContextCompat.getDrawable(requireActivity(), ResourceIds.readPhoneStateIcon));
            config.setPayload(PermissionType.READ_PHONE_STATE);
            items.add(config);
        }

        if (permissionChecker.needsNotificationPermission()) {
            ListItemConfig config = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);
            config.setTitle(getString(StringResourceIds.notificationItemTitle));
            config.setKey(getString(StringResourceIds.notificationItemSubtitle));
            config.setIcon(ContextCompat.getDrawable(requireActivity(), ResourceIds.notificationIcon));
            config.setPayload(PermissionType.NOTIFICATION);
            items.add(config);
        }

        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notificationDialog = createPermissionDialog(StringResourceIds.notificationTitle, StringResourceIds.notificationMessage, false);
        readPhoneStateDialog = createPermissionDialog(StringResourceIds.readPhoneStateTitle, StringResourceIds.readPhoneStateMessage, false);
        batteryOptimizationDialog = createPermissionDialog(StringResourceIds.batteryOptimizationTitle, StringResourceIds.batteryOptimizationMessage, false);
        locationDialog = createPermissionDialog(StringResourceIds.locationTitle, StringResourceIds.locationMessage, false);
        closeAppDialog = createPermissionDialog(StringResourceIds.closeAppTitle, StringResourceIds.closeAppMessage, true);

        // Only the first key found true is reopened, checked in the order close-app, notification,
        // phone state, battery, then location.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(closeAppDialogKey, false)) {
                closeAppDialog.show();
            } else if (savedInstanceState.getBoolean(notificationDialogKey, false)){
                notificationDialog.show();
            } else if (savedInstanceState.getBoolean(pausePhoneCallDialogKey, false)){
                readPhoneStateDialog.show();
            } else if (savedInstanceState.getBoolean(batteryOptimizationDialogKey, false)){
                batteryOptimizationDialog.show();
            } else if (savedInstanceState.getBoolean(locationDialogKey, false)){
                locationDialog.show();
            }
        }

        // controller is set here, after the dialogs are built. onResume and
        // onRequestPermissionsResult depend on it, so they need onCreate to have run.
        controller = ApplicationSingleton.getInstance();

        String[] permissions = new String[]{
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION
        };

        // The helper owns the location request; its results reach it through the else branch of
        // onRequestPermissionsResult.
        permissionHelper = new RuntimePermissionsHelper(this, permissions, this, true, "com.solrovia.garrabex.startup.StartupPermission");
    }

    @Override
    protected void saveResultSet(Bundle bundle, String resultSetId) {
        // The dialog flags written below are read back in onCreate to reopen the same dialog after
        // recreation.
        super.saveResultSet(bundle, resultSetId);

        //Saving bundles of open dialogs
        bundle.putBoolean(closeAppDialogKey, closeAppDialog.isShowing());
        bundle.putBoolean(notificationDialogKey, notificationDialog.isShowing());
        bundle.putBoolean(pausePhoneCallDialogKey, readPhoneStateDialog.isShowing());
        bundle.putBoolean(batteryOptimizationDialogKey, batteryOptimizationDialog.isShowing());
        bundle.putBoolean(locationDialogKey, locationDialog.isShowing());
    }

    private void hideActionBarSeparator() {
        // Only for this one brand value, a local broadcast is sent with the separator argument set
        // to false.
        if (BrandConstants.brand == Brand.DTS) {
            Intent intent = new Intent("com.solrovia.garrabex.update_action_bar_separator_color");
            intent.putExtra("com.solrovia.garrabex.update_action_bar_separator_arg", false);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void configureWindow() {
        if (getActivity()!= null) {
            Window window = getActivity().getWindow();

            // need to set this flag to be able to update the status bar color
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The flag added above must already be on the window for this status bar color to take
            // effect.
            window.setStatusBarColor(getResources().getColor(StringIds.statusBarColor));

            if (BrandConstants.brand == Brand.DTS) {
                // Dark status bar icons for DTS
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

    }

    // Continues the flow after returning from the battery optimization or phone state request.
    @Override
    public void onResume() {
        super.onResume();

        // The previous pref value is false here, otherwise the battery step would not have run. If
        // the user allowed the exemption, needsBatteryOptimizationRequest turns false and true is
        // written. If not, false is written and the step stays pending. Either way the flow then
        // goes to phone state.
        if(batteryOptRequested) {
            batteryOptRequested = false;

            // Update the state recorded for battery optimization permission here so we don't show the dialog again.
            controller.putBooleanPref("com.solrovia.garrabex.speaker.source.request.key.battery_optimization_permission",
                    !permissionChecker.needsBatteryOptimizationRequest());

            // The phone-state request is sent without first checking whether that permission is
            // still needed.
            requestReadPhoneStatePermission(true);
        } else if (readPhoneStateRequested) {
            readPhoneStateRequested = false;
            // The stored value tells whether READ_PHONE_STATE is now granted.
            controller.putBooleanPref("com.solrovia.garrabex.speaker.source.request.key.request_read_phone_state",
                    !permissionChecker.needsReadPhoneStatePermission());
            // Notifications are the last step. When they are not needed, the channels are created
            // and completion is broadcast, which ends the flow.
            if (permissionChecker.needsNotificationPermission()) {
                showNotificationStep();
            } else {
                GarraBexApplication.createNotificationChannels(requireContext().getApplicationContext());
                localBroadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.startup.permission.action_complete"));
            }
        }

        hideActionBarSeparator();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        configureWindow();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissInfoDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private void goToHome() {
        // ACTION_MAIN with CATEGORY_HOME opens the device home screen and leaves the app in the
        // background.
        Intent goToHomeActivity = new Intent();
        goToHomeActivity.setAction(Intent.ACTION_MAIN);
        goToHomeActivity.addCategory(Intent.CATEGORY_HOME);
        startActivity(goToHomeActivity);
    }
}
