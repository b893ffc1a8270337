/*
 * Builds the shared instructions screen that concrete setup fragments fill in. Subclasses supply
 * the title, icon and illustration resources, optional button texts where -1 keeps a control
 * hidden, and press callbacks; they may also switch on an animation, a Wi-Fi prompt, or a network
 * row in place of the primary button. createContentView2 inflates the layout, nests a theme-chosen
 * content layout inside it and caches its views. onViewCreated then wires the Wi-Fi prompt, the
 * support links, the scroll hint and the content, and onStart reapplies gravity and images. The
 * scroll hint shows while the scroll view can still scroll down, and its last state is kept so
 * loading and network updates can restore it.
 */
package app.setup2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.ui.BaseFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.setup.SetupPromptActivity;
import com.solrovia.garrabex.widget.ImageLoader;

public abstract class AbsSetupInstructionsFragment extends BaseFragment {

    private RelativeLayout contentLayout;
    private TextView titleText;
    private ImageView iconImage;
    private ImageView secondaryImage;
    private LottieAnimationView animationView;
    private ImageView scrollHintImage;
    private ScrollView scrollView;
    private Button primaryButton;
    private Button actionButton;
    private Button secondaryButton;
    private ProgressBar progressBar;
    private ProgressBar secondaryProgressBar;

    private RelativeLayout networkLayout;
    private TextView networkStatusText;

    /**
     * Set to true by openWifiPicker once the Wi-Fi picker is launched; subclasses read and change
     * it through isInProgress and setInProgress.
     */
    private boolean inProgress = false;
    /**
     * The last visibility chosen by updateScrollHint, either GONE or VISIBLE. updateNetworkState
     * and setLoading copy it back onto the hint when their flag is true and force the hint GONE
     * otherwise.
     */
    private int scrollHintVisibility = View.GONE;

    /**
     * Kept as a field so onDestroyView removes the same listener instance that onViewCreated
     * registered; a fresh method reference would be a different object and would stay registered.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = this::updateScrollHint;

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.themeSetupInstructions;
    }

    @Override
    protected String getStartAction() {
        return "AbsSetupInstructionsFragment";
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(ResourceIdsSetOne.layoutInstructions, container, false);
        TypedValue typedValue = new TypedValue();
        // The theme attribute picks which content layout goes into the container, so a different
        // theme can supply different content; with resolveRefs true the layout id ends up in
        // typedValue.resourceId.
        context.getTheme().resolveAttribute(AttrIds2.instructionsContentLayout, typedValue, true);
        contentLayout = view.findViewById(ViewIds.layoutInstructionsContainer);
        // Inflated with contentLayout as its parent, which attaches the content as a child of the
        // container; contentLayout must be assigned first because applyHorizontalPadding pads it.
        inflater.inflate(typedValue.resourceId, contentLayout);

        // Padding is applied only outside landscape and only when getActivity() and its window manager
        // exist; landscape keeps the layout's own padding.
        if ( (getActivity() != null) && (getActivity().getWindowManager() != null) && (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) ) {
            // The value ImageLoader.computeDisplaySize returns for DrawableIds.instructionsMargin
            // is used as both the left and the right padding.
            int horizontalMargin = ImageLoader.getInstance().computeDisplaySize(getActivity().getWindowManager(), getContext(), DrawableIds.instructionsMargin);
            applyHorizontalPadding(horizontalMargin);
        }

        titleText = view.findViewById(ViewIds.textTitle);
        iconImage = view.findViewById(ViewIds.imageIcon);
        secondaryImage = view.findViewById(ViewIds.imageSecondary);
        animationView = view.findViewById(ViewIds.animationView);
        scrollHintImage = view.findViewById(ViewIds.imageScrollHint);
        scrollView = view.findViewById(ViewIds.scrollViewContent);
        primaryButton = view.findViewById(ViewIds.buttonPrimaryAction);
        networkLayout = view.findViewById(ViewIds.layoutNetwork);
        progressBar = view.findViewById(ViewIds.progressBar);
        secondaryProgressBar = view.findViewById(ViewIds.progressBarSecondary);
        networkStatusText = view.findViewById(ViewIds.textNetworkStatus);
        actionButton = view.findViewById(ViewIds.buttonAction);
        secondaryButton = view.findViewById(ViewIds.buttonSecondaryAction);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before bindContent. If a subclass enables both the Wi-Fi prompt and the network
        // layout with a primary text, bindContent later replaces the prompt text and the
        // onRetryClicked listener with the primary text and onNetworkClicked.
        bindWifiPrompt();

        // Support links are looked up from the inflated view instead of cached fields, so the view
        // is passed in.
        bindLinkSpans(view);

        // Sets an initial hint state before any scrolling; the listener registered next updates it
        // on each scroll change.
        updateScrollHint();

        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);

        bindContent();

        // Update the action bar
        FragmentActivity activity = getActivity();
        // The title is reset to the default text on every view creation; subclasses can choose
        // another later through updateActionBar.
        if ( activity instanceof AppCompatActivity ) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

            if ( actionBar != null ) {
                actionBar.setTitle(StringResourceIds.actionBarTitleDefault);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super.onDestroyView while scrollView is still set, so scroll changes
        // after the view is gone no longer reach updateScrollHint.
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        super.onDestroyView();

        // Only contentLayout is cleared; the other cached views keep their references until
        // createContentView2 runs again.
        contentLayout = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Repeats the gravity and, without an animation, the images that bindContent already set,
        // so the getters' current answers are reapplied each time the fragment starts.
        titleText.setGravity(getGravity());

        // With an animation, the icon and illustration stay as bindContent set them and only the
        // animation view is made visible.
        if ( hasAnimation() ) {
            animationView.setVisibility(View.VISIBLE);
        } else {
            iconImage.setImageResource(getIconRes());
            secondaryImage.setImageResource(getIllustrationRes());
            animationView.setVisibility(View.GONE);
        }
    }

    /**
     * Lets callers rebind after a subclass's getters change their answers. Because bindContent
     * only ever shows controls, a getter that now returns -1 leaves its earlier control visible.
     */
    public void refreshContent() {
        bindContent();
    }

    protected boolean useNetworkLayout() {
        return false;
    }

    protected boolean isWifiPromptEnabled() {
        return false;
    }

    /**
     * The parameter shadows the field and does not change it. With the prompt enabled and the
     * picker intent accepted by canHandleIntent, true shows the status text and hides the progress
     * bar, and false does the reverse. Without the prompt, the network row is hidden and the
     * secondary progress bar shows only when the flag is false.
     */
    protected void updateNetworkState(boolean inProgress) {
        updateScrollHint();

        if ( isWifiPromptEnabled() ) {
            if ( canHandleIntent(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK)) ) {
                networkStatusText.setVisibility(inProgress ? View.VISIBLE : View.GONE);
                networkStatusText.setText(StringResourceIds.textNetworkPrompt);
                progressBar.setVisibility(inProgress ? View.GONE : View.VISIBLE);
            }
        } else {
            networkLayout.setVisibility(View.GONE);
            secondaryProgressBar.setVisibility(inProgress ? View.GONE : View.VISIBLE);
        }

        // Example: with the hint last recorded as VISIBLE, a true flag shows it again, and a false
        // flag hides it whatever was recorded.
        if ( inProgress ) {
            if ( scrollHintVisibility == View.GONE ) {
                scrollHintImage.setVisibility(View.GONE);
            } else if ( scrollHintVisibility == View.VISIBLE ) {
                scrollHintImage.setVisibility(View.VISIBLE);
            } else {
                scrollHintImage.setVisibility(View.INVISIBLE);
            }
        } else {
            scrollHintImage.setVisibility(View.GONE);
        }
    }

    /**
     * useSetupTitle takes precedence over useInAppTitle, and with both false the default title is
     * used. The up arrow shows only when homeUpHidden is false. Nothing happens unless context is
     * an AppCompatActivity with a support action bar, so a null context does nothing.
     */
    protected void updateActionBar(boolean homeUpHidden, Context context, boolean useSetupTitle, boolean useInAppTitle) {
        if ( context instanceof AppCompatActivity ) {
            ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();

            if ( actionBar != null ) {
                if ( useSetupTitle ) {
                    actionBar.setTitle(StringResourceIds.actionBarTitleSetup);
                } else if ( useInAppTitle ) {
                    actionBar.setTitle(StringResourceIds.actionBarTitleInApp);
                } else {
                    actionBar.setTitle(StringResourceIds.actionBarTitleDefault);
                }

                actionBar.setDisplayHomeAsUpEnabled(!homeUpHidden);
            }
        }
    }

    protected boolean hasAnimation() {
        return false;
    }

    /**
     * true shows the status text, hides the progress bar, enables the action button and restores
     * the recorded hint. false hides the text, shows the progress bar, disables the action button
     * and hides the hint.
     */
    protected void setLoading(boolean isLoading) {
        networkStatusText.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        actionButton.setEnabled(isLoading);

        if ( isLoading ) {
            if ( scrollHintVisibility == View.GONE ) {
                scrollHintImage.setVisibility(View.GONE);
            } else if ( scrollHintVisibility == View.VISIBLE ) {
                scrollHintImage.setVisibility(View.VISIBLE);
            } else {
                scrollHintImage.setVisibility(View.INVISIBLE);
            }
        } else {
            scrollHintImage.setVisibility(View.GONE);
        }
    }

    protected boolean isInProgress() {
        return inProgress;
    }

    protected void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    protected abstract boolean showsSupportLinks();

    protected abstract int getIconRes();

    protected abstract int getIllustrationRes();

    protected abstract int getTitleRes();

    /**
     * -1 is the value bindContent checks to keep the primary control hidden; the action and
     * secondary button getters follow the same rule.
     */
    protected int getPrimaryButtonRes() {
        return -1;
    }

    protected int getActionButtonRes() {
        return -1;
    }

    protected int getSecondaryButtonRes() {
        return -1;
    }

    /**
     * Read by both bindContent and onStart for the title's alignment.
     */
    protected int getGravity() {
        return Gravity.CENTER;
    }

    /**
     * Reached from either the primary button or the network row, whichever bindContent wired.
     */
    protected void onContinuePressed() {}

    protected void onActionPressed() {}

    protected void onSecondaryPressed() {}

    /**
     * Sets the title, gravity and images from the subclass getters, then shows each control whose
     * getter is not -1. The primary text goes to the network row's status text or to the primary
     * button, depending on useNetworkLayout. Nothing is hidden here.
     */
    private void bindContent() {
        titleText.setText(getTitleRes());
        titleText.setGravity(getGravity());
        iconImage.setImageResource(getIconRes());
        secondaryImage.setImageResource(getIllustrationRes());

        if ( getPrimaryButtonRes() != -1 ) {
            if ( useNetworkLayout() ) {
                networkLayout.setVisibility(View.VISIBLE);
                networkStatusText.setVisibility(View.VISIBLE);
                networkStatusText.setText(getPrimaryButtonRes());
                progressBar.setVisibility(View.GONE);
                networkLayout.setOnClickListener(this::onNetworkClicked);
            } else {
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(getPrimaryButtonRes());
                primaryButton.setOnClickListener(this::onPrimaryClicked);
            }
        }

        if ( getActionButtonRes() != -1 ) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(getActionButtonRes());
            actionButton.setOnClickListener(this::onActionClicked);
        }

        if ( getSecondaryButtonRes() != -1 ) {
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(getSecondaryButtonRes());
            secondaryButton.setOnClickListener(this::onSecondaryClicked);
        }
    }

    private void onNetworkClicked(View view) {
        onContinuePressed();
    }

    private void onPrimaryClicked(View view) {
        onContinuePressed();
    }

    private void onActionClicked(View view) {
        onActionPressed();
    }

    private void onSecondaryClicked(View view) {
        onSecondaryPressed();
    }

    /**
     * Acts only while the status text is visible. Once the picker is launched the text is hidden,
     * so further taps do nothing until something shows it again.
     */
    private void onRetryClicked(View view) {
        if ( networkStatusText.getVisibility() == View.VISIBLE ) {
            networkStatusText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            openWifiPicker();
        }
    }

    /**
     * Runs only when the subclass asks for support links and the build brand is one of four listed
     * brands. Each link's whole text becomes one clickable span: the first opens the setup prompt
     * with its flag true, the second with it false. A link text view missing from the layout is
     * skipped.
     */
    private void bindLinkSpans(View view) {
        if ( showsSupportLinks() ) {
            final Brand brand = BrandConstants.brand;

            if ( (brand == Brand.DISH) || (brand == Brand.DTS) || (brand == Brand.PHILIPS) || (brand == Brand.POLK_OMNI) ) {
                view.findViewById(ViewIds.layoutSupportLinks).setVisibility(View.VISIBLE);

                TextView textView = view.findViewById(ViewIds.textSupportLinkOne);

                if ( textView != null ) {
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setVisibility(View.VISIBLE);
                    // The span runs from index 0 to the text's length, so the entire text is
                    // clickable; the LinkMovementMethod is what lets a ClickableSpan receive taps.
                    SpannableString span = new SpannableString(textView.getText());
                    span.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            openSetupPrompt(true);
                        }
                    }, 0, textView.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(span);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                }

                textView = view.findViewById(ViewIds.textSupportLinkTwo);

                if ( textView != null ) {
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setVisibility(View.VISIBLE);
                    SpannableString span = new SpannableString(textView.getText());
                    span.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            openSetupPrompt(false);
                        }
                    }, 0, textView.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(span);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    }

    /**
     * Shows the network row as a Wi-Fi prompt wired to onRetryClicked only when the subclass
     * enables it and canHandleIntent accepts the pick-network intent; otherwise the row is hidden.
     * With the prompt disabled, the row is left untouched.
     */
    private void bindWifiPrompt() {
        if ( isWifiPromptEnabled() ) {
            if ( canHandleIntent(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK)) ) {
                networkLayout.setVisibility(View.VISIBLE);
                networkStatusText.setVisibility(View.VISIBLE);
                networkStatusText.setText(StringResourceIds.textNetworkPrompt);
                progressBar.setVisibility(View.GONE);
                networkLayout.setOnClickListener(this::onRetryClicked);
            } else {
                networkLayout.setVisibility(View.GONE);
            }
        }
    }

    private void applyHorizontalPadding(int padding) {
        // A null getContext() leaves the padding untouched; the orientation test repeats the caller's.
        if ( getContext() == null ) return;

        if ( getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ) {
            // Top and bottom padding are set to zero, replacing any the layout declared.
            contentLayout.setPadding(padding, 0, padding, 0);
        }
    }

    /**
     * canScrollVertically(1) reports whether content remains below, so the hint shows only while
     * the user can still scroll down, and the choice is recorded for later restores. Nothing
     * happens while scrollView is null.
     */
    private void updateScrollHint() {
        if ( scrollView != null ) {
            if ( !scrollView.canScrollVertically(1) ) {
                scrollHintVisibility = View.GONE;
                scrollHintImage.setVisibility(View.GONE);
            } else {
                scrollHintVisibility = View.VISIBLE;
                scrollHintImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * updateNetworkState(false) first hides the status text and shows the progress bar under the
     * prompt conditions, and hides the scroll hint. Then the in-progress flag is set before the
     * picker starts. NEW_TASK together with MULTIPLE_TASK starts the picker in a new task.
     */
    private void openWifiPicker() {
        updateNetworkState(false);

        setInProgress(true);

        Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    /**
     * The boolean is stored under the same key SkinSetupPromptFragment reads from its arguments;
     * with a null getActivity() nothing is started.
     */
    public void openSetupPrompt(boolean showPartnerSetup) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.solrovia.garrabex.speaker.ui.startup.show_dish_setup", showPartnerSetup);

        FragmentActivity activity = getActivity();
        if ( activity != null ) {
            ActivityTransitions.startActivityWithExtras(activity, SetupPromptActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, bundle);
        }
    }
}
