package com.solrovia.garrabex.speaker;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.preset2.Preset;
import app.zone.control.SpeakerZoneUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Dialog that shows a recent scene's service icon, name, matching device names and artwork. The
 * preset, zone and primary device id must be set through the setters, or restored in onViewStateRestored, before onResume
 * runs.
 */
public class RecentSceneLoadingDialog extends DialogFragment {
    private ImageView backgroundImage;
    ImageView placeholderImage;
    private ImageView presetIcon;
    private TextView nameView;
    private TextView devicesView;
    public GarraBexController controller;
    Preset preset;
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
    private int presetIconRes;
    ZoneId zone;
    String primaryDeviceId;

    /**
     * Create a new instance of RecentSceneLoadingDialog with empty arguments.
     */
    public static RecentSceneLoadingDialog newInstance() {
        // The arguments bundle stays empty, so the caller must supply preset, zone and primary
        // device id through the setters.
        Bundle args = new Bundle();
        RecentSceneLoadingDialog dialog = new RecentSceneLoadingDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0)); // transparent background
        requireDialog().getWindow().setDimAmount(0); //remove foreground dimming

        // The placeholder is hidden every time onResume runs, whether or not the artwork loads.
        placeholderImage.setVisibility(View.INVISIBLE);

        // Which Service
        MediaSource mediaSource = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());

        // Get Correct Service Icon
        ApplicationSingleton.MusicServiceType service = ApplicationSingleton.getServiceForSource(mediaSource);
        // preset is read here without a null check, so it must already be set.
        presetIconRes = ApplicationSingleton.getInstance().getServiceInfo(service).getIconRes();

        // Get Preset's title
        String sTitle = preset.getPresetName();

        // Generate String of Devices
        List<DeviceGroup> deviceGroups = new ArrayList<>();
        // A null device list leaves deviceGroups empty, so joinDeviceNames gets an empty list.
        if (controller.getSortedDevices(zone, SortOrder.ALPHABETICAL) != null) {
            for (DeviceGroup deviceGroup : controller.getSortedDevices(zone, SortOrder.ALPHABETICAL)) {
                // Keeps only the groups whose paired host id is listed in the preset, in
                // alphabetical order.
                if (preset.getDeviceIds().contains(deviceGroup.getPairedHostId()))
                    deviceGroups.add(deviceGroup);
            }
        }
        String sDeviceNames = SpeakerZoneUtils.joinDeviceNames(deviceGroups);

        // Set Icon, Title, Devices
        presetIcon.setImageResource(presetIconRes);
        nameView.setText(sTitle);
        devicesView.setText(sDeviceNames);

        // Attempt Background Image Load
        Glide.with(getContext())
                .asBitmap()
                .load(Uri.parse(preset.getPresetArtUrl()))
                .override(250, 250)
                .listener(new RequestListener<Bitmap>() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return handleException(e, (Uri) model, target, isFirstResource);
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return handleResource(resource, (Uri) model, target, dataSource == DataSource.MEMORY_CACHE, isFirstResource);
                    }

                    // Retries the same art URL as an SVG, with the service icon as the fallback.
                    // Both callbacks are empty, so neither outcome does anything further here.
                    public boolean handleException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {

                        // If preset artwork not available, load based on the service icon from res.
                        // Glide starts no load on this view inside its own callback, so the retry
                        // runs in the next main-thread turn.
                        backgroundImage.post(() -> ImageLoader.getInstance().loadSvgInto(preset.getPresetArtUrl(), backgroundImage, ApplicationSingleton.getIconResId(mediaSource), new ImageLoader.SvgLoadListener() {
                            @Override
                            public void onSvgLoaded(PictureDrawable pictureDrawable) {
                            }

                            @Override
                            public void onLoadFallback() {
                            }
                        }));

                        return false;
                    }

                    public boolean handleResource(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Set resource as background
                        if (getContext() != null) {
                            Drawable drawable = ImageLoader.getInstance().toDrawable(getContext(), resource);
                            backgroundImage.setBackground(drawable);
                        }

                        return false;
                    }
                }).into(backgroundImage);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three keys must match the ones onViewStateRestored reads back. Rename them in both places together.
        outState.putSerializable("com.solrovia.garrabex.recent_scenes_loading_preset", preset);
        outState.putSerializable("com.solrovia.garrabex.recent_scenes_loading_zone", zone);
        outState.putString("com.solrovia.garrabex.recent_scenes_loading_primary_device_id", primaryDeviceId);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The add_blur_layer broadcast goes out only when state is restored, while onDismiss
        // always sends remove_blur_layer.
        if (savedInstanceState != null) {
            preset = (Preset) savedInstanceState.getSerializable("com.solrovia.garrabex.recent_scenes_loading_preset");
            zone = (ZoneId) savedInstanceState.getSerializable("com.solrovia.garrabex.recent_scenes_loading_zone");
            primaryDeviceId = savedInstanceState.getString("com.solrovia.garrabex.recent_scenes_loading_primary_device_id");

            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.add_blur_layer");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * This only broadcasts the action. The dialog's own state is not changed.
     */
    public void closeStartPanel() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.on_preset_select_close_start_panel");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The preset's playback started: the loading placeholder goes away before the dialog is
     * dismissed.
     */
    public void markLoadingDone() {
        if (placeholderImage != null) {
            placeholderImage.setVisibility(View.GONE);
        }
    }

    public String getPrimaryDeviceId() {
        return primaryDeviceId;
    }

    public void setPreset(Preset preset) {
        this.preset = preset;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.remove_blur_layer");
        localBroadcastManager.sendBroadcast(intent);
        super.onDismiss(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onResume calls controller without a null check, so it must be assigned before onResume runs.
        controller = GarraBexController.getInstance();
    }

    public void setPrimaryDeviceId(String primaryDeviceId) {
        this.primaryDeviceId = primaryDeviceId;
    }

    public void setZone(ZoneId zone) {
        this.zone = zone;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recent_loading_scene_dialog_layout, container, false);

        DialogHelper.applyLineSpacing(getContext(), rootView);
        // onResume uses these views without null checks, so the layout must contain every one of these
        // ids.
        backgroundImage = (ImageView) rootView.findViewById(R.id.recent_scene_loading_dialog_background);
        presetIcon = (ImageView) rootView.findViewById(R.id.recent_scene_loading_dialog_icon);
        nameView = (TextView) rootView.findViewById(R.id.recent_scene_loading_dialog_name);
        devicesView = (TextView) rootView.findViewById(R.id.recent_scene_loading_dialog_devices);
        placeholderImage = (ImageView) rootView.findViewById(R.id.recent_scene_loading_placeholder);

        return rootView;
    }
}
