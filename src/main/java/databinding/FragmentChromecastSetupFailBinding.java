package databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solrovia.garrabex.R;

/**
 * Binding of res/layout/fragment_chromecast_setup_fail.xml: its root and the views it names.
 */
public class FragmentChromecastSetupFailBinding extends ViewDataBinding {

    public final Button retryButton;
    public final Button nextButton;
    public final Button helpButton;

    public FragmentChromecastSetupFailBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        retryButton = root.findViewById(R.id.chromecast_retry_button);
        nextButton = root.findViewById(R.id.chromecast_next_button);
        helpButton = root.findViewById(R.id.chromecast_help_button);
    }
}
