package rename;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.rename.RenameFragment;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

public class RenameSelectDeviceFragment extends RenameFragment {
    private DeviceGroup device;
    private String returnFragmentTag;

    @Override
    protected String getDataKey() {
        return super.getDataKey();
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.renameSelectTheme;
    }

    @Override
    public boolean isToggled() {
        return true;
    }

    @Override
    protected Drawable getNavigationIcon() {
        Drawable drawable;
        // Needs onAttach to have run with arguments, since returnFragmentTag is only assigned there.
        if (returnFragmentTag.contains("RenameSelectDeviceFragment")) {
            drawable = ContextCompat.getDrawable(getThemedContext(), ResourceIds.resourceId2131231186);
        } else {
            drawable = ContextCompat.getDrawable(getThemedContext(), ResourceIds.resourceId2131230972);
        }
        // mutate() keeps the tint from reaching other users of the same drawable resource.
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getThemedContext(), StringIds.stringIdT0));
        return wrappedDrawable;
    }

    @Override
    protected CharSequence getSubtitle() {
        // Relies on device being set. When it is missing, onAttach pops back instead of continuing.
        return device.getSelectedName();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void finishSetup() {
        // Completing setup does not move forward; it returns to the screen named by
        // returnFragmentTag.
        popBackToReturnTag();
    }

    private void popBackToReturnTag() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", returnFragmentTag);
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        super.setEditingExistingName(true);
        this.device = null;
        Bundle args = getArguments();
        if (args != null) {
            this.device = (DeviceGroup) args.getSerializable("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra");
            // Falls back to "ModuleFragment" when the extra is absent. With no arguments the tag
            // stays null.
            returnFragmentTag = args.getString("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra",
                    "ModuleFragment");
        }
        // onAttach still returns normally here. The null device is handed to the parent before the pop
        // is broadcast, and the screen stays until that broadcast is handled.
        if (this.device == null) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.deviceMissingMessage, Toast.LENGTH_SHORT).show();
            super.setDevice(this.device);
            popBackToReturnTag();
        }
    }
}
