package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of res/layout/line_in_music_tv_audio_dialog_layout.xml: its root.
 */
public class LineInMusicTvAudioDialogLayoutBinding extends ViewDataBinding {

    public LineInMusicTvAudioDialogLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }
}
