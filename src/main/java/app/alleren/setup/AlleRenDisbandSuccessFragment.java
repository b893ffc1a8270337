/*
 * Shows a fixed result screen: it inflates the disband-success layout, fills its description,
 * icon, optional badge and footer button, and sends footer taps to the subclass through
 * onFooterButtonClick. Subclasses must supply the icon id and the click action, and may override
 * the description and button text. The badge depends on the SetupState that onAttach reads from
 * the arguments. Android calls onAttach before the view is created, so that state is already set
 * when bindContent runs.
 */
package app.alleren.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import app.setup3.SetupState;
import app.ui.BaseFragment;
import app.ui3.SoundbarUtils;

public abstract class AlleRenDisbandSuccessFragment extends BaseFragment {
    
    /**
     * Null unless the arguments carried a SetupState under "alleRenSetup"; getBadgeResId then
     * returns 0 and no badge is set.
     */
    private SetupState setup;
    private Button actionButton;
    private TextView titleView;
    private ImageView iconView;
    private ImageView badgeView;
    
    /**
     * Passed straight to setImageResource on the icon view each time the content is bound.
     */
    abstract int getIconResId();

    /**
     * Runs on every footer tap with no arguments, so subclasses read any context they need from
     * their own state or arguments.
     */
    abstract void onFooterButtonClick();
    
    @Override
    protected int getSavedResultSet() {
        return StringIds.disbandSuccessString;
    }
    
    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.alleRenTheme;
    }
    
    @Override
    protected String getStartAction() {
        return "AbsAlleRenSetupDisbandSuccessFragment";
    }
    
    @Override
    protected boolean getLocalBroadcastManager() {
        return false;
    }
    
    @Override
    protected boolean getOffset2() {
        return true;
    }
    
    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(ResourceIdsSetOne.disbandSuccessLayout, container,
                false);
        
        // All four lookups must finish before bindContent, which dereferences every one of these
        // fields.
        actionButton = (Button) view.findViewById(ViewIds.footerButton);
        titleView = (TextView) view.findViewById(ViewIds.descriptionText);
        iconView = (ImageView) view.findViewById(ViewIds.iconImage);
        badgeView = (ImageView) view.findViewById(ViewIds.badgeImage);
        bindContent();
        
        return view;
    }
    
    private void bindContent() {
        titleView.setText(getDescriptionText());
        iconView.setImageResource(getIconResId());
        // With a zero id the badge view is left as the layout defines it. getBadgeResId is called
        // a second time here, so a non-zero id is looked up again from the setup type.
        if (getBadgeResId() != 0) {
            badgeView.setImageResource(getBadgeResId());
        }
        actionButton.setText(getFooterButtonText());
        // The lambda forwards through onButtonClick so the clicked view is dropped and the
        // subclass hook takes no parameters.
        actionButton.setOnClickListener(v -> onButtonClick(v));
    }
    
    private void onButtonClick(View v) {
        onFooterButtonClick();
    }
    
    protected String getFooterButtonText() {
        return getString(StringResourceIds.defaultFooterButton);
    }
    
    /**
     * Non-zero only when onAttach found a "alleRenSetup" argument that has a setup type.
     */
    protected int getBadgeResId() {
        if (setup != null && setup.getSetupType() != null)
            return SoundbarUtils.getSetupResId(setup.getSetupType());
        else
            return 0;
    }
    
    /**
     * Empty by default, so the description view shows no text unless a subclass overrides this.
     */
    protected String getDescriptionText() {
        return "";
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Keys are case-sensitive: this reads "alleRenSetup", not the "AlleRenSetup" used
        // in the list fragment's intents.
        if ((getArguments() != null) && (getArguments().getSerializable("alleRenSetup") != null)) {
            setup = (SetupState) getArguments().getSerializable("alleRenSetup");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
}
