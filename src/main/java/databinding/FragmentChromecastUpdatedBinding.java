package databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solrovia.garrabex.R;

/**
 * Binding of res/layout/fragment_chromecast_updated.xml: its root and the views it names.
 */
public class FragmentChromecastUpdatedBinding extends ViewDataBinding {

    public final Button continueButton;

    public FragmentChromecastUpdatedBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        continueButton = root.findViewById(R.id.chromecast_continue_button);
    }
}
