/*
 * Shows the Tidal account screen with a change-login button and a renew-subscription button.
 * onAttach takes the broadcast manager, onCreateView sets up the action bar and inflates the
 * layout, and onViewCreated fetches TidalApi, wires the buttons and records the instance in the
 * static shownFragment. Change login disables both buttons and runs ChangeLoginTask off the main
 * thread, whose result either broadcasts a change_login intent or shows a toast before the shown
 * instance's buttons are re-enabled. Each button's disabled state survives recreation through the
 * saved-instance bundle.
 */
package app.tidal.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalResult;

import app.ui.MediumPriorityAsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AccountFragment extends Fragment {
   private TidalApi tidalApi;
   private LocalBroadcastManager broadcastManager;
   private Button changeLoginButton;
   private Button renewSubscriptionButton;
   /**
    * Set in onViewCreated and cleared in onDestroyView, so a task finishing after the view was
    * rebuilt re-enables the new view's buttons, not the detached ones.
    */
   private static AccountFragment shownFragment;

   /**
    * Static accessors let the anonymous listeners and the inner task read private fields of a
    * given instance.
    */
   static LocalBroadcastManager getBroadcastManager(AccountFragment fragment) {
      return fragment.broadcastManager;
   }

   static Button getRenewSubscriptionButton(AccountFragment fragment) {
      return fragment.renewSubscriptionButton;
   }

   static TidalApi getTidalApi(AccountFragment fragment) {
      return fragment.tidalApi;
   }

   /**
    * Runs only once the view exists, from onViewCreated; with a null view both button fields stay
    * unset.
    */
   private void setupButtons() {
      View view = this.getView();
      if(null != view) {
         changeLoginButton = (Button)view.findViewById(ViewIds.changeLoginButton);
         renewSubscriptionButton = (Button)view.findViewById(ViewIds.renewSubscriptionButton);
         // The buttons are still looked up when GarraBex is disabled so that state saving works, but
         // they get no click handlers.
         if(!ApplicationSingleton.isGarraBexDisabled()) {
            changeLoginButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  // Both buttons stay disabled until onChangeLoginResult re-enables them, so
                  // neither can be pressed while the task runs.
                  view.setEnabled(false);
                  AccountFragment.getRenewSubscriptionButton(AccountFragment.this).setEnabled(false);
                  (new AccountFragment.ChangeLoginTask()).execute(new Void[0]);
               }
            });
            renewSubscriptionButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  ApplicationSingleton instance = ApplicationSingleton.getInstance();
                  AccountFragment fragment = AccountFragment.this;
                  // The account URL is read from TidalApi at click time and opened through the
                  // application singleton with the host activity.
                  android.net.Uri uri = Uri.parse(AccountFragment.getTidalApi(AccountFragment.this).getAccountUrl());
                  instance.openUri(fragment.getActivity(), uri);
               }
            });
         }
      }

   }

   /**
    * Only disabled buttons are recorded, so a missing key means enabled on restore. The renew flag
    * is stored as a serializable Boolean and read back with getBoolean in onActivityCreated.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      if(null != changeLoginButton && !changeLoginButton.isEnabled()) {
         savedInstanceState.putBoolean("ChangeLoginButtonDisabled", true);
      }

      if(null != this.renewSubscriptionButton && !renewSubscriptionButton.isEnabled()) {
         savedInstanceState.putSerializable("RenewSubscriptionButtonDisabled", true);
      }

      super.onSaveInstanceState(savedInstanceState);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // TidalApi must be set before setupButtons, since the renew listener and ChangeLoginTask
      // read it.
      tidalApi = TidalApi.getInstance();
      setupButtons();
      shownFragment = this;
   }

   @Override
   public void onDestroyView() {
      // Clears the static reference only if it still points here, so an older instance's teardown
      // cannot erase a newer instance's registration.
      if(shownFragment == this) {
         shownFragment = null;
      }
      super.onDestroyView();
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Called after onViewCreated, so the buttons are already looked up when the saved flags are
      // applied.
      if(null != savedInstanceState) {
         if(savedInstanceState.containsKey("ChangeLoginButtonDisabled") && savedInstanceState.getBoolean("ChangeLoginButtonDisabled")) {
            changeLoginButton.setEnabled(false);
         }

         if(savedInstanceState.containsKey("RenewSubscriptionButtonDisabled") && savedInstanceState.getBoolean("RenewSubscriptionButtonDisabled")) {
            renewSubscriptionButton.setEnabled(false);
         }
      }

   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      broadcastManager = LocalBroadcastManager.getInstance(context);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      AppCompatActivity app = (AppCompatActivity)this.getActivity();
      // Expects an AppCompatActivity host with a support action bar: the title is blanked, up
      // navigation shown and the bar made transparent.
      ActionBar actionBar = app.getSupportActionBar();
      actionBar.setTitle("");
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(inflater.getContext(), android.R.color.transparent)));
      return inflater.inflate(ResourceIdsSetOne.accountLayout, container, false);
   }

   private class ChangeLoginTask extends MediumPriorityAsyncTask {
      private ChangeLoginTask() {
      }

      @Override
      protected void onPostExecute(Object o) {
         onChangeLoginResult((TidalResult)o);
      }

      /**
       * Returns SUCCESS without calling changeLogin when not logged in, which still leads to the
       * change_login broadcast.
       */
      protected TidalResult changeLoginInBackground(Void... params) {
         TidalResult result = TidalResult.SUCCESS;

         try {
            if(AccountFragment.getTidalApi(AccountFragment.this).isLoggedIn()) {
               tidalApi.changeLogin();
            }
         } catch (TidalException e) {
            e.printStackTrace();
            // The exception's error enum becomes the result, shown later as a toast through its
            // toString.
            result = e.getErrorEnum();
         }

         return result;
      }

      protected void onChangeLoginResult(TidalResult result) {
         if(result == TidalResult.SUCCESS) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.tidal.change_login");
            AccountFragment.getBroadcastManager(AccountFragment.this).sendBroadcast(intent);
         } else {
            if(AccountFragment.this.getActivity() != null) {
               Toast.makeText(AccountFragment.this.getActivity(), result.toString(), Toast.LENGTH_LONG).show();
            }
         }

         // The buttons are found again through the view of the fragment currently shown, and this
         // step is skipped if no such view exists.
         AccountFragment fragment = AccountFragment.shownFragment;
         if(fragment != null && fragment.getView() != null) {
            fragment.getView().findViewById(ViewIds.changeLoginButton).setEnabled(true);
            fragment.getView().findViewById(ViewIds.renewSubscriptionButton).setEnabled(true);
         }

      }

      @Override
      protected Object doInBackground(Object[] params) {
         // execute passes an empty Void array, which is cast back here before delegating.
         return this.changeLoginInBackground((Void[])params);
      }
   }
}
