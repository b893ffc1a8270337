package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solrovia.garrabex.R;

import app.dialog.DialogWrapper;

/**
 * Binding of res/layout/line_in_music_tv_audio_dialog_layout.xml (the line-in illustration dialog):
 * its handler variable closes the dialog from the layout's button.
 */
public class LineInMusicTvAudioDialogLayoutBinding extends ViewDataBinding {

    public final View close;

    public LineInMusicTvAudioDialogLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        close = root.findViewById(R.id.line_in_illustration_close);
    }

    /**
     * Sets the layout's handler variable: the button's click calls handler.dismiss().
     */
    public void setHandler(final DialogWrapper handler) {
        close.setOnClickListener(v -> handler.dismiss());
    }
}
