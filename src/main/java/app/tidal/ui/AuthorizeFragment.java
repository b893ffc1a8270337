/*
 * Runs the Tidal login when the authorize screen is first shown and reports the outcome by local
 * broadcast. onCreate reads the auth code and the preset and auto login flags from the arguments,
 * onAttach takes a broadcast manager on the application context, and onViewCreated, only without
 * saved state, takes the current session token, clears the session and starts LoginTask. The task
 * calls autoLogin or login off the main thread and turns the TidalResult into a login_success
 * intent with status flags or a login_fail intent carrying the result.
 */
package app.tidal.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalResult;

import app.ui.BaseFragment;
import app.ui.MediumPriorityAsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AuthorizeFragment extends BaseFragment {
   private LocalBroadcastManager broadcastManager;
   private String authCode;
   private boolean presetLogin;
   private boolean autoLogin;

   static LocalBroadcastManager getBroadcastManager(AuthorizeFragment fragment) {
      return fragment.broadcastManager;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Skipped on recreation so a restored fragment does not start a second login.
      if (null == savedInstanceState) {
         // The token is read before clearSession runs and is handed to the task as its second
         // credential.
         String token = TidalApi.getInstance().getSessionToken();
         TidalApi.getInstance().clearSession();
         (new LoginTask(this.broadcastManager, this.authCode, token, this.presetLogin, this.autoLogin)).execute(new String[0]);
      }

   }

   @Override
   protected CharSequence getActionBarTitle() {
      return this.requireContext().getString(StringResourceIds.authorizeTitle);
   }

   @Override
   protected int getStyleResId() {
      return ResourceIdsSetSeven.loginTheme;
   }

   @Override
   protected String getStartAction() {
      return "AuthorizeFragment";
   }

   @Override
   protected boolean getLocalBroadcastManager() {
      return false;
   }

   @Override
   protected boolean getDataKey() {
      return false;
   }

   @Override
   protected boolean getOffset2() {
      return true;
   }

   @Override
   protected View createContentView2(Context context, ViewGroup container, Bundle bundle) {
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      return inflater.inflate(ResourceIdsSetOne.authorizeLayout, container, false);
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without arguments the auth code stays null and both flags stay false.
      if (null != this.getArguments()) {
         this.authCode = this.getArguments().getString("com.solrovia.garrabex.tidal.extra.auth_code");
         this.presetLogin = this.getArguments().getBoolean("com.solrovia.garrabex.tidal.extra.preset_login", false);
         this.autoLogin = this.getArguments().getBoolean("com.solrovia.garrabex.tidal.extra.auto_login", false);
      }

   }

   private class LoginTask extends MediumPriorityAsyncTask {
      private String username;
      private String password;
      LocalBroadcastManager broadcastManager;
      private boolean presetLogin;
      private boolean autoLogin;

      @Override
      protected void onPostExecute(Object result) {
         this.postLoginResult((TidalResult)result);
      }

      /**
       * When autoLogin is set the stored credentials are not used; otherwise login gets the auth
       * code and the prior session token, in that order.
       */
      protected TidalResult performLogin(String... params) {
         TidalResult result = TidalResult.SUCCESS;

         try {
            if(this.autoLogin) {
               TidalApi.getInstance().autoLogin();
            } else {
               TidalApi.getInstance().login(this.username, this.password);
            }
         } catch (TidalException e) {
            // A failed call yields the exception's error enum instead of SUCCESS.
            result = e.getErrorEnum();
         }

         return result;
      }

      protected void postLoginResult(TidalResult result) {
         Intent intent = new Intent();
         // SUCCESS, ACCOUNT_SUSPENDED, SUBSCRIPTION_NOT_VALID_FOR_CLIENT and
         // NOT_VALID_SUBSCRIPTION count as valid; SUBSCRIPTION_NOT_VALID_FOR_SOUND_QUALITY is
         // added to form the login set, and each of these five yields login_success while any
         // other result yields login_fail.
         boolean isValidResult = result == TidalResult.SUCCESS;
         isValidResult = isValidResult || result == TidalResult.GARRABEX_TIDAL_ACCOUNT_SUSPENDED;
         isValidResult = isValidResult || result == TidalResult.GARRABEX_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_CLIENT;
         isValidResult = isValidResult || result == TidalResult.GARRABEX_TIDAL_NOT_VALID_SUBSCRIPTION;
         boolean isLoginResult = isValidResult || result == TidalResult.GARRABEX_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_SOUND_QUALITY;
         if(isLoginResult) {
            boolean isExpired = false;
            boolean isSuspended = false;
            boolean cannotStream = false;
            // At most one flag is set: NOT_VALID_SUBSCRIPTION gives is_expired true and the other
            // two false, SOUND_QUALITY gives cannot_stream true, and SUCCESS leaves all three
            // false.
            if(result == TidalResult.GARRABEX_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_CLIENT || result == TidalResult.GARRABEX_TIDAL_NOT_VALID_SUBSCRIPTION) {
               isExpired = true;
            } else if(result == TidalResult.GARRABEX_TIDAL_ACCOUNT_SUSPENDED) {
               isSuspended = true;
            } else if(result == TidalResult.GARRABEX_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_SOUND_QUALITY) {
               cannotStream = true;
            }

            intent.setAction("com.solrovia.garrabex.tidal.login_success");
            intent.putExtra("com.solrovia.garrabex.tidal.extra.is_expired", isExpired);
            intent.putExtra("com.solrovia.garrabex.tidal.extra.is_suspended", isSuspended);
            intent.putExtra("com.solrovia.garrabex.tidal.extra.cannot_stream", cannotStream);
            intent.putExtra("com.solrovia.garrabex.tidal.extra.preset_login", this.presetLogin);
         } else {
            Bundle extras = new Bundle();
            // The TidalResult itself travels as a serializable extra so receivers can read the
            // error code.
            extras.putSerializable("com.solrovia.garrabex.tidal.extra.login_fail_error_code", result);
            intent.putExtras(extras);
            intent.setAction("com.solrovia.garrabex.tidal.login_fail");
         }

         // Sent through the fragment's manager, obtained in onAttach.
         AuthorizeFragment.getBroadcastManager(AuthorizeFragment.this).sendBroadcast(intent);
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return this.performLogin((String[])params);
      }

      /**
       * The authCode argument is stored as username, and the argument named username, which
       * carries the session token, is stored as password.
       */
      private LoginTask(LocalBroadcastManager broadcastManager, String authCode, String username, boolean presetLogin, boolean autoLogin) {
         this.username = authCode;
         this.password = username;
         this.broadcastManager = broadcastManager;
         this.presetLogin = presetLogin;
         this.autoLogin = autoLogin;
      }
   }
}
