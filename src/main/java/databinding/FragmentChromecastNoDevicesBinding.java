package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solrovia.garrabex.R;

/**
 * Binding of res/layout/fragment_chromecast_no_devices.xml: its root and the views it names.
 */
public class FragmentChromecastNoDevicesBinding extends ViewDataBinding {

    public final TextView bodyText;
    public final Button doneButton;

    public FragmentChromecastNoDevicesBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        bodyText = root.findViewById(R.id.chromecast_body_text);
        doneButton = root.findViewById(R.id.chromecast_done_button);
    }
}
