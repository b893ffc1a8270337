package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solrovia.garrabex.R;

/**
 * Binding of res/layout/fragment_chromecast_activate.xml: its root and the views it names.
 */
public class FragmentChromecastActivateBinding extends ViewDataBinding {

    public final TextView bodyText;
    public final Button activateButton;
    public final Button skipButton;

    public FragmentChromecastActivateBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        bodyText = root.findViewById(R.id.chromecast_body_text);
        activateButton = root.findViewById(R.id.chromecast_activate_button);
        skipButton = root.findViewById(R.id.chromecast_skip_button);
    }
}
