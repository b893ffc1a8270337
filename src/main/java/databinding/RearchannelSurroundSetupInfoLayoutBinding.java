package databinding;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solrovia.garrabex.R;

/**
 * Binding of res/layout/rearchannel_surround_setup_info_layout.xml, the base layout of the surround
 * setup info screens (app.setup.BindingFragment): its config variable supplies the screen's content
 * layout, background, hint text and primary action.
 */
public class RearchannelSurroundSetupInfoLayoutBinding extends ViewDataBinding {

    /**
     * The layout's config variable (app.setup.BindingFragment.BindingConfig): what the screen shows and where
     * its events go.
     */
    public interface Config {
        int getLayoutResId();

        Drawable getBackground();

        int getHintResId();

        void handlePrimaryClick(View view);

        void notifyViewBound(View view);

        void notifyViewReady(View view);
    }

    public final ViewGroup content;
    public final TextView hint;
    public final View primary;

    public RearchannelSurroundSetupInfoLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        content = root.findViewById(R.id.surround_setup_info_content);
        hint = root.findViewById(R.id.surround_setup_info_hint);
        primary = root.findViewById(R.id.surround_setup_info_primary);
    }

    /**
     * Sets the layout's config variable: inflates the screen's layout into the content area, applies
     * the background and hint, and routes the primary button to the config.
     */
    public void setConfig(final Config config) {
        getRoot().setBackground(config.getBackground());
        content.removeAllViews();
        View screen = LayoutInflater.from(getRoot().getContext()).inflate(config.getLayoutResId(), content, true);
        config.notifyViewBound(screen);
        if (config.getHintResId() > 0) {
            hint.setText(config.getHintResId());
        }
        primary.setOnClickListener(config::handlePrimaryClick);
        config.notifyViewReady(getRoot());
    }
}
