/*
 * Lets the user name a new speaker group or rename an existing one, depending on whether onAttach
 * finds a group in the arguments. Text typed into the input is stripped of characters the
 * controller rejects, and the confirm button stays disabled while it is blank. submitName checks
 * that the controller is ready and that the trimmed name is valid and unused. A rename then runs
 * through a GroupRenameLoader behind a wait dialog, and a new name is broadcast to the
 * device-selection screen. newName, loaderInitialized and the dialog state are saved so that
 * onCreate can resume an unfinished rename.
 */
package app.group.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import app.speaker.group.GroupRenameLoader;
import app.ui.ActionBarFragment;
import app.ui.EditTextClearHelper;
import util.StringUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.IdResources;
import com.solrovia.garrabex.PhilipsSdk;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ZoneCommand;
import com.solrovia.garrabex.data.IPhilipsCallback;
import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import java.io.Serializable;
import java.util.Iterator;

import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A ActionBarFragment to edit the name of a group.
 */
public class GroupNameFragment extends ActionBarFragment{
    /**
     * The one wait dialog this fragment holds, or null when none is showing; showWaitDialog,
     * dismissWaitDialog and the teardown methods keep it in step.
     */
    private ProgressDialog progressDialog;
    private SpeakerGroup groupToRename;
    /**
     * True only when onAttach found a group to rename; it picks the rename path over the create
     * path in submitName.
     */
    private boolean renaming;
    /**
     * The name handed to the latest rename; onSaveInstanceState saves it so onCreate can restart
     * that rename.
     */
    private String newName;
    /**
     * Set while a rename or compliance check is in flight and cleared when it finishes; onCreate
     * reads the saved value to decide whether to restart the rename.
     */
    private boolean loaderInitialized;
    private GarraBexController controller;
    private LocalBroadcastManager localBroadcastManager;
    private Button confirmButton;
    private TextView messageView;
    private EditText nameInput;

    /**
     * When true, a name must pass the SDK string compliance check before it is renamed or created;
     * onCreate resets it to false.
     */
    private boolean complianceCheck = false;
    private void showWaitDialog() {
        // Dismisses any earlier dialog first, so repeated calls leave one dialog showing, not a
        // stack.
        dismissWaitDialog();
        Context context = getActivity();
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(StringResourceIds.pleaseWait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back cannot close the dialog; only dismissWaitDialog or the teardown methods remove it.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first press of the search key, so that key cannot act while the
                // wait is running.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });

        (this.progressDialog = progressDialog).show();
    }
    private void dismissWaitDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    /**
     * Wraps and mutates the themed navigation drawable before tinting, so the tint stays on this
     * copy and does not reach other users of the shared drawable.
     */
    private Drawable createNavIcon() {
        Context context = getContext();
        Drawable navIcon = DrawableCompat.wrap(ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(context, ZoneCommand.navigationIconAttr), AppResIds.navigationIcon).mutate());
        DrawableCompat.setTint(navIcon, ContextCompat.getColor(context, StringIds.navigationIconTint));

        return navIcon;
    }
    /**
     * initLoader reuses an existing loader with the same id, so a call after the fragment is
     * recreated reconnects to a rename already running rather than starting a second one.
     */
    private void startRename(SpeakerGroup group, String newName){
        this.newName = newName;
        // The loader id 2003 must match the id passed to getLoaderManager().a in handleLoadFinished.
        getLoaderManager().initLoader(2003, null, new LoaderManager.LoaderCallbacks() {
            @Override
            public void onLoadFinished(Loader loader, Object param) {
                handleLoadFinished(loader, (Boolean) param);
            }
            @Override
            public Loader onCreateLoader(int id, Bundle args) {
            	new StringBuilder().append("onCreateLoader called - group: ")
						.append(group.getName()).append(", newName: ")
						.append(newName);

            	// The group and new name come from the enclosing call and are captured when the
            	// loader is first created.
            	Context context = getActivity();
                return new GroupRenameLoader(context, group, newName);
            }

            @Override
            public void onLoaderReset(Loader loader) {
            }

            // This runs for every finished load. A false result shows the rename failure toast;
            // otherwise the screen returns to the "GarraBexGroupsFragment" tag. loaderInitialized is cleared so a
            // later save does not restart the rename.
            public void handleLoadFinished(Loader loader, Boolean param){
                // Dismisses the dialog and destroys the loader before checking the result, so both
                // a failure and a success end with no loader left to deliver again.
                dismissWaitDialog();
                loaderInitialized = false;
                getLoaderManager().destroyLoader(2003);
                // Treats null like false, so a loader that yields no result shows the rename
                // failure toast.
                if (!Boolean.TRUE.equals(param)) {
                    showGroupError();
                    return;
                }

                Intent msg = new Intent();
                msg.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
                msg.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "GarraBexGroupsFragment");
                localBroadcastManager.sendBroadcast(msg);
            }
        });
    }

    /**
     * Click handler for the confirm button; the Enter key in the input reaches submitName
     * directly.
     */
    private void onSubmitClicked(View view){
        submitName();
    }
    private void submitName(){
        // Leading and trailing spaces are trimmed, so "  Den  " is checked and sent as "Den".
        String name = nameInput.getText().toString().trim();
        new StringBuilder().append("onKey - name: ").append(name);

        Context context = getActivity();
        // When the controller is not ready, only a toast is shown, and no dialog or loader is
        // started.
        if (!controller.isReady()) {
            Toast.makeText(context.getApplicationContext(), StringResourceIds.notReadyMessage, Toast.LENGTH_SHORT).show();
        } else {
            if (StringUtils.isValid(name)) {
                // The comparison is exact and case sensitive: with a group named "Den", the name
                // "Den" is refused, but "den" passes.
                for (SpeakerGroup group : controller.getGroups()) {
                    if (group.getName().contentEquals(name)) {
                        Toast.makeText(context.getApplicationContext(), StringResourceIds.groupNameInUse, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // A rename shows the dialog and marks work in flight before starting it, so a save
                // during the rename records that it must be resumed.
                if (renaming) {
                    showWaitDialog();
                    loaderInitialized = true;
                    if(complianceCheck){
                        renameGroupChecked(groupToRename, name);
                    }else {
                        startRename(groupToRename, name);
                    }
                } else {
                    if(complianceCheck){
                        showWaitDialog();
                        loaderInitialized = true;
                        createGroupChecked(name);
                    }else {
                        // A new group is not created here; the name goes by broadcast to the
                        // device-selection screen, with a null edit argument.
                        Intent msg = new Intent();
                        msg.setAction("com.solrovia.garrabex.speaker.garrabex_group_select_device_fragment");
                        msg.putExtra("com.solrovia.garrabex.speaker.garrabex_group_name_string_arg", name);
                        msg.putExtra("com.solrovia.garrabex.speaker.garrabex_group_edit_serializable_arg", (Serializable) null);
                        localBroadcastManager.sendBroadcast(msg);
                    }
                }
            } else {
                // Reached when StringUtils.isValid rejects the trimmed name, for example one that
                // is left blank.
                Toast.makeText(context, StringResourceIds.invalidGroupName, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * true shows the fixed sensitive-content text; false shows the notice that invalid characters
     * were removed; either way the message becomes visible.
     */
    private void showNameWarning(boolean show) {
        if (show) {
            messageView.setText("名称包含敏感词汇，请纠正");
        } else {
            messageView.setText(getString(StringResourceIds.invalidCharactersRemoved));
        }
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Ends a compliance check: a non-compliant name shows the warning, and an error shows the
     * failure toast; the dialog is then dismissed and the in-flight flag cleared.
     */
    private void handleComplianceResult(boolean show) {
        if (show) {
            showNameWarning(true);
        } else {
            showGroupError();
        }
        dismissWaitDialog();
        loaderInitialized = false;
    }

    /**
     * Picks the rename or create failure toast by whether a group to rename exists.
     */
    private void showGroupError() {
        Context context = getActivity();
        if (groupToRename != null) {
            Toast.makeText(context.getApplicationContext(), StringResourceIds.renameGroupFailed, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context.getApplicationContext(), StringResourceIds.createGroupFailed, Toast.LENGTH_SHORT).show();
        }
    }

    private void renameGroupChecked(final SpeakerGroup group, final String name){
        // Nothing happens without an activity or with an empty name, so the dialog opened by
        // submitName stays up in that case.
        if (getActivity() != null && StringUtils.isNotEmpty(name)) {
            PhilipsSdk sdk = new PhilipsSdk(getActivity(), "8.7.1.1491");
            sdk.checkStringCompliance(name, new IPhilipsCallback() {
                @Override
                public void onError(Exception e) {
                    handleComplianceResult(false);
                }

                @Override
                public void onSuccess(Object result) {
                    // A compliant name goes on to the loader, which then dismisses the dialog
                    // itself; otherwise the warning is shown.
                    boolean compliant = (Boolean) result;
                    if (compliant) {
                        startRename(group, name);
                    } else {
                        handleComplianceResult(true);
                    }

                }
            });
        }
    }

    private void createGroupChecked(final String name){
        if (getActivity() != null && StringUtils.isNotEmpty(name)) {
            PhilipsSdk sdk = new PhilipsSdk(getActivity(), "8.7.1.1491");
            sdk.checkStringCompliance(name, new IPhilipsCallback() {
                @Override
                public void onError(Exception e) {
                    handleComplianceResult(false);
                }

                @Override
                public void onSuccess(Object result) {
                    // Clears the dialog and the flag up front; if the name is refused,
                    // handleComplianceResult then finds no dialog to dismiss.
                    dismissWaitDialog();
                    loaderInitialized = false;
                    boolean compliant = (Boolean) result;
                    if (compliant) {
                        Intent msg = new Intent();
                        msg.setAction("com.solrovia.garrabex.speaker.garrabex_group_select_device_fragment");
                        msg.putExtra("com.solrovia.garrabex.speaker.garrabex_group_name_string_arg", name);
                        msg.putExtra("com.solrovia.garrabex.speaker.garrabex_group_edit_serializable_arg", (Serializable) null);
                        localBroadcastManager.sendBroadcast(msg);
                    } else {
                        handleComplianceResult(true);
                    }

                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // putSerializable stores the String; onCreate reads it back with getString.
        outState.putSerializable("new_name", newName);

        outState.putBoolean("loader_initialized", loaderInitialized);

        // The dialog state is saved only when a dialog exists, so onCreate defaults it to false
        // otherwise.
        if (progressDialog != null) {
            outState.putBoolean("please_wait_dialog", progressDialog.isShowing());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameInput.setHint(StringResourceIds.groupNameHint);
        // The controller's filters limit what can be typed; afterTextChanged also strips anything
        // that still gets through.
        nameInput.setFilters(GarraBexController.getInstance().getNameInputFilters());
        nameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on ACTION_DOWN, so one press of Enter submits once, not once more on
                // key up.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitName();
                    return true;
                }
                return false;
            }
        });

        // Focus is cleared now and requested in the posted runnable, once the view is laid out, so
        // showSoftInput has a laid-out field to open the keyboard for.
        nameInput.clearFocus();
        // show keyboard as soon as view is finished drawing
        view.post(new Runnable() {
            @Override
            public void run() {
                nameInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Works on the untrimmed text, so a name made only of spaces leaves the button
                // disabled.
                String name = editable.toString();
                if (name.trim().isEmpty()) {
                    confirmButton.setEnabled(false);
                } else {
                    confirmButton.setEnabled(true);
                }

                // Remove each invalid character found
                char[] nameCharArray = name.toCharArray();
                int invalidCharCount = 0;
                StringBuilder validName = new StringBuilder();
                for ( char cur : nameCharArray ) {
                    if ( controller.isInvalidNameChar( cur )) {
                        invalidCharCount++;
                    } else {
                        validName.append(cur);
                    }
                }
                name = validName.toString();

                if ( invalidCharCount > 0 ) {
                    // setText calls this watcher again within the call; that pass finds nothing to
                    // strip and hides the message. For "abxc" with x invalid, the field becomes
                    // "abc", the cursor moves to its end, and the warning below is shown last so
                    // it stays visible.
                    nameInput.setText(name);
                    nameInput.setSelection(nameInput.getText().length());
                    showNameWarning( false );
                } else {
                    // With no characters removed, any earlier warning is hidden.
                    messageView.setVisibility( View.GONE );
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        controller = GarraBexController.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // These reset on each attach, so a reused fragment does not keep the mode of an earlier
        // run.
        renaming = false;
        groupToRename = null;

        Bundle arguments = getArguments();
        if (arguments != null) {
            // onAttach runs before onCreate, so groupToRename is already set when onCreate decides
            // whether to resume a rename.
            groupToRename = (SpeakerGroup)arguments.getSerializable("com.solrovia.garrabex.speaker.garrabex_group_rename_serializable_arg");
        }
        if (groupToRename != null) {
            renaming = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	new StringBuilder().append("onCreate [").append(this).append("]");
        
        super.onCreate(savedInstanceState);

        complianceCheck = false;


        // Restores the in-flight rename: the rename restarts only if work was in flight and a
        // saved name and group exist, with the dialog shown again first.
        if (savedInstanceState != null) {
            newName = savedInstanceState.getString("new_name");
            loaderInitialized = savedInstanceState.getBoolean("loader_initialized");

            if (loaderInitialized && StringUtils.isNotEmpty(newName) && (groupToRename != null)) {
                loaderInitialized = true;
                showWaitDialog();

                new StringBuilder().append("onCreate - RENAME for ").append(groupToRename.getName());
                if(complianceCheck){
                    renameGroupChecked(groupToRename, newName);
                }else{
                    startRename(groupToRename, newName);
                }
            }

            // If the saved state says a dialog was showing, it is shown again; showWaitDialog
            // first drops any dialog opened just above, so one remains.
            if (savedInstanceState.getBoolean("please_wait_dialog", false)) {
                showWaitDialog();
            }
        }

    	new StringBuilder().append("onCreate - mbRenaming: ").append(renaming)
				.append(", mGroupToRename: ").append(groupToRename)
				.append(", mNewName: ").append(newName)
				.append(", mbLoaderInitialized: ").append(loaderInitialized);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        // Inflates with a themed inflater, so the layout uses the group-name theme whatever the
        // host activity's theme is.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, ResourceIdsSetSeven.groupNameTheme);
        LayoutInflater themedInflater = inflater.cloneInContext(themedContext);
        View view = themedInflater.inflate(ResourceIdsSetOne.groupNameLayout, container, false);
        messageView = (TextView) view.findViewById( IdResources.groupNameMessage );
        nameInput = (EditText) view.findViewById(IdResources.groupNameInput);
        confirmButton = (Button) view.findViewById(IdResources.confirmButton);

        if (groupToRename != null) {
            confirmButton.setText(StringResourceIds.rename);
        } else {
            confirmButton.setText(StringResourceIds.createGroupButton);
        }
        // Starts disabled; afterTextChanged enables it once the text holds a non-space character.
        confirmButton.setEnabled(false);

        EditTextClearHelper.attachClearIcon(getContext(), nameInput);

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {

            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

            if (actionBar != null) {
                String groupName;
                if (groupToRename != null) {
                    groupName = groupToRename.getName();
                } else {
                    groupName = getString(StringResourceIds.newGroupTitle);
                }

                // The color span covers the whole title, from 0 to its length.
                SpannableString ss = new SpannableString(groupName);
                ss.setSpan(
                        new ForegroundColorSpan(getResources().getColor(StringIds.actionBarTitleColor)), 0, ss.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                actionBar.setTitle(ss);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);

                Drawable navIcon = createNavIcon();
                actionBar.setHomeAsUpIndicator(navIcon);
                // The action bar background changes only when shouldShowSeparator allows it.
                if ( shouldShowSeparator() ) {
                    actionBar.setBackgroundDrawable( getBackgroundDrawable() );
                }
            }
        }


        confirmButton.setVisibility(View.VISIBLE);

        confirmButton.setOnClickListener(view1 -> onSubmitClicked(view1));

        return view;
    }

    /**
     * Dismisses any dialog still held when the fragment is destroyed, so its window does not
     * outlive the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Hides the keyboard using the window token of the activity's content view, since this
     * fragment's view is being removed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // hide keyboard
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
            }
        }
        // Also runs here because the view can be torn down while the fragment itself stays alive.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
