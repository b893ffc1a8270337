package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solrovia.garrabex.R;

/**
 * Binding of res/layout/fragment_chromecast_help_improve.xml: its root and the views it names.
 */
public class FragmentChromecastHelpImproveBinding extends ViewDataBinding {

    public final TextView bodyText;
    public final Button acceptButton;
    public final Button declineButton;

    public FragmentChromecastHelpImproveBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        bodyText = root.findViewById(R.id.chromecast_body_text);
        acceptButton = root.findViewById(R.id.chromecast_accept_button);
        declineButton = root.findViewById(R.id.chromecast_decline_button);
    }
}
