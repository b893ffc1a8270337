package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solrovia.garrabex.R;

/**
 * Binding of res/layout/fragment_chromecast_please_wait.xml: its root and the views it names.
 */
public class FragmentChromecastPleaseWaitBinding extends ViewDataBinding {

    public final TextView dataSharingMessage;

    public FragmentChromecastPleaseWaitBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        dataSharingMessage = root.findViewById(R.id.chromecast_data_sharing_message);
    }
}
