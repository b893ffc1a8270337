/*
 * Lets the user rename one speaker, handed in through the fragment arguments by newInstance and
 * read back in onCreate. onAttach keeps the activity and a local broadcast manager, onCreateView
 * inflates the layout and styles the action bar, and onViewCreated wires the name field so that
 * Enter saves and invalid characters are stripped as the user types. saveName checks the trimmed
 * text and then either runs the compliance check or starts a RenameTask directly. The task shows a
 * wait dialog, dispatches the rename through the controller in the background, then closes the
 * dialog and broadcasts a request to pop back to the list fragment whether or not the rename
 * worked.
 */
package app.renvoro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.ActionBarFragment;
import app.ui.MediumPriorityAsyncTask;

import util.StringUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.PhilipsSdk;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.data.IPhilipsCallback;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

public class RenvoRoRenameFragment extends ActionBarFragment
{
  /**
   * Picks the branch in saveName: true sends the name through checkNameCompliance first, false
   * starts the rename at once. onCreate resets it to false.
   */
  private boolean isSaving = false;

  private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;
  /**
   * Gives the field its hint and its touch refill text, and is the speaker handed to the rename
   * task.
   */
  private SpeakerLayout speaker;
  private EditText nameInput;
  private Button saveButton;
  /**
   * There is at most one wait dialog, because showProgressDialog dismisses the old one first. Null
   * means no dialog, which onSaveInstanceState and onDetach both rely on.
   */
  private ProgressDialog progressDialog;
  private TextView warningText;
  /**
   * Set in onAttach and cleared in onDestroy. It is the dialog context, the source of the input
   * method service, and the activity cast to AppCompatActivity for the action bar.
   */
  private Activity activity;

  private void showProgressDialog() {
    // Dismissing first keeps a second call, such as a restored dialog followed by a task start,
    // from stacking two dialogs and losing the handle to the first.
    dismissProgressDialog();
    progressDialog = new ProgressDialog(activity);
    progressDialog.setMessage(getString(StringResourceIds.pleaseWait));
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setCancelable(false);
    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        // Consumes only the first press of the search key; repeats and other keys pass through.
        // The back key cannot close the dialog because it is not cancelable.
        return (i == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0);
      }
    });
    progressDialog.show();
  }

  private void dismissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      // Clearing the field keeps the null check meaningful as "no dialog open".
      progressDialog = null;
    }
  }

  /**
   * Callback for when the save button is pressed.
   *
   * @param view The clicked view.
   */
  private void onSaveClicked(View view) {
    saveName();
  }

  /**
   * Creates a new instance of this fragment.
   *
   * @param speaker The speaker that is to be renamed.
   * @return The new instance of this fragment.
   */
  public static RenvoRoRenameFragment newInstance(SpeakerLayout speaker) {
    RenvoRoRenameFragment fragment = new RenvoRoRenameFragment();

    Bundle b = new Bundle();
    // This key must match the one read back in onCreate, or the speaker comes back null.
    b.putSerializable("com.solrovia.garrabex.surround_sound.rename_serializable_arg", speaker);
    fragment.setArguments(b);

    return fragment;
  }

  /**
   * Saves the new name of the speaker and returns the user to the
   * surround sound list.
   */
  private void saveName() {
    // Trimming makes whitespace-only input count as empty, so "   " becomes "" and produces the
    // empty-name toast.
    final String name = nameInput.getText().toString().trim();

    if (TextUtils.isEmpty(name)) {
      Toast.makeText(activity, StringResourceIds.emptyNameError, Toast.LENGTH_SHORT).show();
    } else if (isSaving) {
      checkNameCompliance(speaker, name);
    } else {
      // The empty Void array reaches doInBackground as Object[] and is cast back to Void[] there.
      new RenameTask(speaker, name).execute(new Void[0]);
    }
  }

  /**
   * True shows a fixed literal sensitive-word message, and false shows the invalid-character
   * resource. The text watcher hides the warning again after any edit that strips nothing.
   */
  private void showNameWarning(boolean isSensitive) {
    if (isSensitive) {
      warningText.setText("名称包含敏感词汇，请纠正");
    } else {
      warningText.setText(getString(StringResourceIds.invalidCharacterWarning));
    }
    warningText.setVisibility(View.VISIBLE);
  }

  /**
   * A rejected name gets the inline warning and a failed check gets the error toast. Both outcomes
   * close the wait dialog.
   */
  private void showComplianceResult(boolean isSensitive) {
    if (isSensitive) {
      showNameWarning(true);
    } else {
      showNameError();
    }
    dismissProgressDialog();
  }

  /**
   * Displays an error message.
   */
  private void showNameError() {
    Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.renameError, Toast.LENGTH_SHORT).show();
  }

  /**
   * Checks the name with the string compliance API and renames the speaker
   * if the name is accepted.
   *
   * @param speaker The speaker to rename.
   * @param name The new name.
   */
  private void checkNameCompliance(final SpeakerLayout speaker, final String name) {
    // Returns without any feedback when getActivity() is null or StringUtils.isValid rejects the name.
    if (getActivity() != null && StringUtils.isValid(name)) {
      final PhilipsSdk philipsApiObject = new PhilipsSdk(getActivity(), "8.7.1.1491");

      philipsApiObject.checkStringCompliance(name, new IPhilipsCallback() {
        @Override
        public void onSuccess(Object responseObject) {
          // Auto-unboxing the cast throws ClassCastException if the response is not a Boolean.
          boolean isValidName = (boolean) responseObject;
          if (isValidName) {
            // An accepted name goes through the same RenameTask as the direct path.
            new RenameTask(speaker,name).execute(new Void[0]);
          } else {
            showComplianceResult(true);
          }
        }

        @Override
        public void onError(Exception exception) {
          showComplianceResult(false);
        }
      });
    }
  }

  /**
   * An inner class, so its callbacks use the fragment's dialog, toast and broadcast manager.
   * doInBackground delegates to doRename, and onPostExecute delegates to onRenameDone.
   */
  private class RenameTask extends MediumPriorityAsyncTask {
    private final String name;
    private final SpeakerLayout speakerRef;

    RenameTask(SpeakerLayout speaker, final String name) {
      this.name = name;
      this.speakerRef = speaker;
    }

    @Override
    protected void onPostExecute(Object result) {
      onRenameDone((Boolean) result);
    }

    @Override
    protected void onPreExecute2() {
      showProgressDialog();
    }

    protected Boolean doRename(Void... params) {
      // Whatever the dispatch returns is cast to Boolean. A null result passes through and shows
      // no error in onRenameDone.
      return (Boolean) GarraBexController.getInstance().dispatchCommand(4000011,"YOUR_RENAME_KEY", speakerRef, name);
    }

    protected void onRenameDone(Boolean success) {
      dismissProgressDialog();
      // equals avoids unboxing, so only an explicit false shows the toast, and a null success does
      // not throw.
      if (Boolean.FALSE.equals(success)) {
        showNameError();
      }
      // Send an intent to go back to the surround sound list fragment.
      Intent intent = new Intent();
      // Sent on success and failure alike, naming the list fragment's tag as the target to pop
      // back to.
      intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
      intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "RenvoRoListFragment");
      broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return doRename((Void[]) params);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Recorded so onCreateView can reopen the dialog after recreation. With no dialog nothing is written,
    // and onCreateView then reads the default false.
    if (progressDialog != null) {
      // Saves whether the dialog is actually showing, not only that it exists.
      outState.putBoolean("please_wait_dialog", progressDialog.isShowing());
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    nameInput.setHint(speaker.getName());
    // The controller's filters restrict typed input, and the text watcher below strips any invalid
    // characters that still get through.
    nameInput.setFilters(GarraBexController.getInstance().getNameFilters());
    nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    nameInput.setOnKeyListener(new View.OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Matching only ACTION_DOWN saves once per key press instead of also on key up. Returning
        // true keeps Enter out of the text.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
          saveName();
          return true;
        }

        return false;
      }
    });                 

    nameInput.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {

        // only needed these lines to remove blank space at the end of speaker name
        if (TextUtils.isEmpty(nameInput.getText()))
          nameInput.setText(speaker.getName().trim());

        return false;
        // by returning false, allows event to be consumed by next handler method
      } 
    });
    nameInput.clearFocus();

    // Posting defers the focus and soft keyboard request until after the current layout pass, so
    // it targets a view that is already attached.
    view.post(new Runnable() {
      @Override
      public void run() {
        nameInput.requestFocus();
        ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
      }
    });

    nameInput.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
        String txt = s.toString();

        // Mirrors saveName's trimmed-empty rule, so Save is disabled for blank or whitespace-only
        // text.
        if (txt.trim().isEmpty()) {
          saveButton.setEnabled(false);
        } else {
          saveButton.setEnabled(true);
        }

        // Each invalid character removes every copy of itself. For "a#b#" with '#' invalid, the
        // first '#' yields "ab", the second finds nothing left, and removeCount ends at 2.
        char[] chars = txt.toCharArray();
        int removeCount = 0;
        for (char c : chars) {
          if (GarraBexController.getInstance().isInvalidCharacter(c)) {
            txt = txt.replace(String.valueOf(c), "");
            removeCount++;
          }
        }

        if (removeCount > 0) {
          // setText fires this watcher again; that nested pass strips nothing and hides the
          // warning, and the call below then shows it once more. setText also resets the cursor,
          // so it is moved back to the end.
          nameInput.setText(txt);
          nameInput.setSelection(nameInput.getText().length());

          showNameWarning(false);
        } else {
          warningText.setVisibility(View.GONE);
        }
      }

      public void beforeTextChanged(CharSequence s,
                                    int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s,
                                int start, int before, int count) {
      }
    });
  }

  @Override
  public void onAttach(Activity activity) {
    new StringBuilder().append("onAttach [").append(this).append("]");

    super.onAttach(activity);

    this.activity = activity;
    // Used by onRenameDone to send the pop-back broadcast.
    this.broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    new StringBuilder().append("onCreate [").append(this).append("]");

    super.onCreate(savedInstanceState);

    isSaving = false;
    // Throws a NullPointerException if the fragment was created without arguments; newInstance
    // always sets them.
    speaker = (SpeakerLayout) getArguments().getSerializable("com.solrovia.garrabex.surround_sound.rename_serializable_arg");

    // A retained instance keeps fields such as speaker across configuration changes instead of
    // being rebuilt.
    setRetainInstance(true);
  }              

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(ResourceIdsSetOne.renvoRoRename, container, false);

    warningText = view.findViewById(ViewIds.warningText);
    nameInput = view.findViewById(ViewIds.nameInput);
    saveButton = view.findViewById(ViewIds.saveButton);
    saveButton.setEnabled(false); //prevent save button to be pressed with blank text

    //Initialize the action bar.
    AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
    ActionBar actionBar = appCompatActivity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(StringResourceIds.renameTitle);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      // mutate() gives this drawable its own state, so the tint below does not change other users
      // of the same icon.
      Drawable logo = androidx.core.graphics.drawable.DrawableCompat.wrap(ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(activity, AttrIds2.actionBarIconTheme), ResourceIds.homeAsUpIcon).mutate());
      androidx.core.graphics.drawable.DrawableCompat.setTint(logo , getResources().getColor(StringIds.actionBarIconColor));
      actionBar.setHomeAsUpIndicator(logo);
      // -1 marks that no title color override applies.
      if(getTitleColorResId()!=-1) {               
        SpannableString s = new SpannableString(actionBar.getTitle());
        s.setSpan(new ForegroundColorSpan(getResources().getColor(getTitleColorResId())),0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(s);
      }                    
      if(shouldShowSeparator()) {
        actionBar.setBackgroundDrawable(getBackgroundDrawable());
      }
    }

    //Check if the please wait dialog was already displaying.
    if (savedInstanceState != null && savedInstanceState.getBoolean("please_wait_dialog", false)) {
      showProgressDialog();
    }

    // Set up the save button.
    saveButton.setVisibility(View.VISIBLE);
    saveButton.setOnClickListener(v -> onSaveClicked(v));

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    activity = null;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Hides the keyboard opened in onViewCreated so it does not outlive the view.
    InputMethodManager imm = ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE));
    if (nameInput != null) {
      imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Closing the dialog here keeps it from outliving the fragment's attachment to the activity.
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }
}
