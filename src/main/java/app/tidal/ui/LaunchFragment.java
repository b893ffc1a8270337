/*
 * Shows the launch screen of the Tidal login with a status text, a logo and a login button.
 * createContentView2 inflates the layout and keeps the text and image views, onViewCreated fills
 * them, and a click broadcasts a launch_webview_login intent carrying the fragment's arguments
 * through the manager returned by getLastTaskReason. A receiver is registered on that manager in
 * onCreate and unregistered in onDestroy.
 */
package app.tidal.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import app.ui.BaseFragment;

public class LaunchFragment extends BaseFragment {
   private BroadcastReceiver loginReceiver;
   private TextView statusText;
   private ImageView logoImage;

   /**
    * Relies on statusText and logoImage having been assigned in createContentView2 before
    * onViewCreated calls it.
    */
   private void updateViews() {
      statusText.setText(StringResourceIds.launchStatus);
      logoImage.setImageResource(ResourceIds.resourceId2131232262);
   }

   private void onLoginClick(View view) {
      launchWebviewLogin();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.updateViews();
   }

   @Override
   protected int getStyleResId() {
      return ResourceIdsSetSeven.loginTheme;
   }

   /**
    * Resolves the arrowDrawable attribute of the getDefaultLimit theme to a resource id, resolves
    * a theme resource for attrIdLowerJ, and lets combineResources build the drawable from both.
    */
   @Override
   protected Drawable getThemeResId() {
      android.util.TypedValue typedValue = new android.util.TypedValue();
      getDefaultLimit().getTheme().resolveAttribute(AttrIds2.arrowDrawable, typedValue, true);
      int attr = typedValue.resourceId;
      int themeResId = ApplicationSingleton.resolveThemeResourceId(getDefaultLimit(), AttrIds2.attrIdLowerJ);
      return ApplicationSingleton.combineResources(this.requireContext(), themeResId, attr);
   }

   @Override
   protected String getStartAction() {
      return "LaunchFragment";
   }

   @Override
   protected boolean getLocalBroadcastManager() {
      return true;
   }

   @Override
   protected boolean getDataKey() {
      return true;
   }

   @Override
   protected boolean getOffset2() {
      return true;
   }

   @Override
   protected View createContentView2(Context context, ViewGroup container, Bundle bundle) {
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(ResourceIdsSetOne.launchLayout, container, false);
      statusText = (TextView)view.findViewById(ViewIds.statusText);
      logoImage = (ImageView)view.findViewById(ViewIds.logoImage);
      LaunchFragment fragment = this;
      Button button = (Button)view.findViewById(ViewIds.loginButton);
      // The lambda captures the fragment so clicks route through onLoginClick to
      // launchWebviewLogin.
      button.setOnClickListener(clickedView -> fragment.onLoginClick(clickedView));
      return view;
   }

   public void launchWebviewLogin() {
      Intent intent = new Intent("com.solrovia.garrabex.tidal.launch_webview_login");
      // All arguments are copied as extras; without arguments the intent carries only its action.
      if (null != getArguments()) {
         Bundle arguments = getArguments();
         intent.putExtras(arguments);
      }

      getLastTaskReason().sendBroadcast(intent);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      IntentFilter intentFilter = new IntentFilter();
      // The receiver is kept in a field because onDestroy must pass the same instance to
      // unregisterReceiver.
      loginReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
         }
      };
      getLastTaskReason().registerReceiver(loginReceiver, intentFilter);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      getLastTaskReason().unregisterReceiver(loginReceiver);
   }
}
