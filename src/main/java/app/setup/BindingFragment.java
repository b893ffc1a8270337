package app.setup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;

import databinding.RearchannelSurroundSetupInfoLayoutBinding;
import app.renvoro.SpeakerHelper;
import app.ui.ActionBarFragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Fragment that defines behavior for a fragment using the base binding layout
 * {@link com.solrovia.garrabex.LayoutIds#layoutBindingBase}.
 *
 */
public abstract class BindingFragment extends ActionBarFragment {

    /**
     * {@link BindingFragment} base binding configuration class which is bound to the
     * {@link BindingFragment} base layout
     *
     */
    public final class BindingConfig implements RearchannelSurroundSetupInfoLayoutBinding.Config {

        /** Layout resource Id for the binding {@link Fragment} **/
        public final int layoutResId;

        /** {@link Drawable} providing the background for the binding {@link Fragment} **/
        public final Drawable background;

        /** Resource Id for the binding variable **/
        public final int bindingVariableId;

        /** Resource Id for the {@link android.widget.TextView} empty text **/
        public final int emptyTextResId;

        /** Resource Id for the {@link android.widget.TextView} hint text **/
        public final int hintResId;

        /** Flag indicating if the binding {@link Fragment} is dismissible by the user **/
        public final boolean dismissible;

        /**
         * Non-static inner class: each config keeps a reference to the fragment that built it, and
         * these three methods forward layout events to that fragment's hooks.
         */
        public int getLayoutResId() {
            return layoutResId;
        }

        public Drawable getBackground() {
            return background;
        }

        public int getHintResId() {
            return hintResId;
        }

        public void handlePrimaryClick(View view) {
            onPrimaryAction(view);
        }

        public void notifyViewBound(View view) {
            onViewBound(view);
        }

        public void notifyViewReady(View view) {
            onViewReady(view);
        }

        /**
         * Private, so only the enclosing fragment creates configs; onCreateView builds a fresh one
         * every time the view is created.
         */
        private BindingConfig(int layoutResId,
                              Drawable background,
                              int bindingVariableId,
                              int emptyTextResId,
                              int hintResId,
                              boolean dismissible) {
            this.layoutResId = layoutResId;
            this.background = background;
            this.bindingVariableId = bindingVariableId;
            this.emptyTextResId = emptyTextResId;
            this.hintResId = hintResId;
            this.dismissible = dismissible;
        }
    }

    /**
     * Layout resource Id for the binding {@link Fragment}
     *
     * @return passed on as {@link BindingConfig#layoutResId}
     */
    protected abstract int getLayoutResId();

    /**
     * @return binding variable resource Id
     */
    protected abstract int getBindingVariableId();

    /**
     * @return resource Id of the icon layered with {@link #getBackgroundResId()} for the background of the binding {@link Fragment}
     */
    protected abstract int getIconResId();

    /**
     * @return string resource Id for the empty text
     */
    protected int getEmptyTextResId() {
        // Empty text and hint text both default to the same string; subclasses override either one
        // separately.
        return StringResourceIds.stringEmptyText;
    }

    /**
     * @return string resource Id for the hint text
     */
    protected int getHintResId() {
        return StringResourceIds.stringEmptyText;
    }

     /**
     * @return resource Id of the background layer combined with the icon from {@link #getIconResId()}
     */
    protected abstract int getBackgroundResId();

     /**
     * Flag indicating if the binding {@link Fragment} is dismissible by the user.
     */
    protected abstract boolean isDismissible();

    /**
     * Callback for the primary action, forwarded from {@link BindingConfig#handlePrimaryClick(View)}
     *
     * @param view {@link View} that was clicked
     */
    protected abstract void onPrimaryAction(View view);

    /**
     * Callback forwarded from {@link BindingConfig#notifyViewBound(View)}
     */
    protected void onViewBound(View view){}

    /**
     * Callback forwarded from {@link BindingConfig#notifyViewReady(View)}
     */
    protected void onViewReady(View view){}

    private Context themedContext;
    private LocalBroadcastManager broadcastManager;

    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeRenvoRo;
    }

    protected boolean shouldShowHomeAsUp() {
        return true;
    }

    /**
     * Null until onCreateView has run, so callers reaching it before the view exists get null.
     */
    protected final Context getThemedContext() {
        return themedContext;
    }

    protected final LocalBroadcastManager getLocalBroadcastManager() {
        return broadcastManager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set at attach, so it is already available before onCreateView runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme wrapper must exist before the inflater is swapped and before
        // createBackgroundDrawable, which reads themedContext.
        this.themedContext = new ContextThemeWrapper(inflater.getContext(), getThemeResId());
        // The inflater is replaced by one from the themed context so the inflated layout picks up
        // the theme from getThemeResId.
        inflater = (LayoutInflater)themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent and not attached; the fragment framework attaches the returned
        // root itself.
        RearchannelSurroundSetupInfoLayoutBinding layoutBinding = DataBindingUtil.inflate(inflater, LayoutIds.layoutBindingBase, null, false);
        BindingConfig config = new BindingConfig(getLayoutResId(),
                createBackgroundDrawable(),
                getBindingVariableId(),
                getEmptyTextResId(),
                getHintResId(),
                isDismissible());
        layoutBinding.setConfig(config);
        FragmentActivity activity = getActivity();
        // Action bar setup runs only for an AppCompatActivity host; any other host gets the layout
        // alone.
        if (activity instanceof AppCompatActivity) {
            final ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            actionBar.setTitle(getActionBarTitleResId());
            boolean homeAsUpEnabled = shouldShowHomeAsUp();
            actionBar.setDisplayHomeAsUpEnabled(homeAsUpEnabled);
            if (homeAsUpEnabled) {
                actionBar.setHomeAsUpIndicator(createActionBarHomeIcon());
            }
            actionBar.setStackedBackgroundDrawable(createActionBarBackground());
            // -1 means no color. Otherwise one foreground span covers the whole text, from 0 to
            // its length, and SPAN_EXCLUSIVE_INCLUSIVE extends it over text appended at the end.
            if (getBackgroundColorResId() != -1) {
                SpannableString title = new SpannableString(actionBar.getTitle());
                title.setSpan(new ForegroundColorSpan(getResources().getColor(getBackgroundColorResId())), 0, title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                actionBar.setTitle(title);
            }
            // Subclasses that enable the separator supply its drawable through
            // getBackgroundDrawable.
            if (shouldShowSeparator()) {
                actionBar.setBackgroundDrawable(getBackgroundDrawable());
            }
        }
        return layoutBinding.getRoot();
    }

    protected abstract int getActionBarTitleResId();

    protected Drawable createActionBarHomeIcon() {
        Drawable drawable = ApplicationSingleton.combineResources(getResources(),ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.homeAsUpBackground), DrawableIds.home_as_up_bitmap);
        // mutate() before tinting so the tint stays on this copy and does not reach other
        // drawables sharing the same resource state.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(getThemedContext(), ColorIds.homeAsUpTint));
        return drawable;
    }

    protected Drawable createActionBarBackground() {
        // Transparent by default; subclasses override this for a solid bar.
        return new ColorDrawable(ContextCompat.getColor(getThemedContext(), android.R.color.transparent));
    }

    private Drawable createBackgroundDrawable() {
        // Layers the icon from getIconResId over getBackgroundResId. It needs themedContext, so it
        // is only valid once onCreateView has set it.
        return SpeakerHelper.createSimpleLayerDrawable(themedContext, getIconResId(), getBackgroundResId(), false);
    }
}
