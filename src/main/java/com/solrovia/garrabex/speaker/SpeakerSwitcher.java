/*
 * Moves a speaker device into a zone. switchSpeaker runs its checks and may stop at a confirmation
 * dialog that later resumes through onJoin. Otherwise it marks the zone's module ready, records
 * the device and a pending request, and starts a polling thread. That thread reports to
 * onPollingFinished, which on success posts the device to the listener through the handler and on
 * failure clears the zone. currentZone is shared by all these steps and is read again when polling
 * ends, so the callback acts on whichever zone was set last.
 */
package com.solrovia.garrabex.speaker;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import app.zone.control.SpeakerZoneUtils;

/**
 * Helper class that handles most of the details regarding the speaker switching process.
 */
public class SpeakerSwitcher implements SpeakerDialogs.SpeakerMembershipListener, SpeakerPollingThread.PollingListener {

	/**
	 * onZoneSelected is called directly as a switch starts; onDeviceNotified comes later through
	 * the handler, only after polling succeeds.
	 */
	interface SwitchListener {
			void onZoneSelected(final ZoneId zone);
			void onDeviceNotified(final DeviceGroup device);
	}

	private final ZoneModuleStore zoneManager;
	private final ApplicationSingleton garrabexSession;
	private final GarraBexController speakerController;

	private ZoneId currentZone;

	/**
	 * Built with the no-argument constructor, so posts run on the looper of the thread that
	 * created this switcher.
	 */
	private final Handler handler;
	private SwitchListener listener;

	private Context context;
	private final SpeakerDialogs switchDialogHelper;

	public SpeakerSwitcher(Context context, SwitchListener listener) {
		this.context = context;
		this.handler = new Handler();
		this.listener = listener;
		zoneManager = ZoneModuleStore.getInstance();
		garrabexSession = ApplicationSingleton.getInstance();
		speakerController = GarraBexController.getInstance();
		switchDialogHelper = new SpeakerDialogs(this.context);
	}

	/**
	 * Listener failures are swallowed, including the NullPointerException raised if release
	 * cleared the listener after the post was queued.
	 */
	private void notifyDeviceChanged(DeviceGroup device) {
		try {
			listener.onDeviceNotified(device);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * A null device does nothing: no player, no listener call, no polling. Otherwise one module
	 * key is used for the player, the pending request and the thread, which reports back to this
	 * object.
	 */
	private void startSwitch(DeviceGroup device) {
		if (device != null) {
			zoneManager.setZonePlayer(device, ZoneModuleStore.zoneModuleKey(currentZone));
			listener.onZoneSelected(currentZone);
			garrabexSession.addPendingRequest(ZoneModuleStore.zoneModuleKey(currentZone));
			SpeakerPollingThread thread = new SpeakerPollingThread(ZoneModuleStore.zoneModuleKey(currentZone), currentZone, device, this);
			thread.start();
		}
	}

	@Override
	public void onPollingFinished(boolean success, final DeviceGroup device) {
		if (success) {
			if (device != null && handler != null && listener != null) {
				try {
					handler.post(() -> notifyDeviceChanged(device));
				} catch (Exception e) {
					// ignore
				}
			}
		} else {
			// Slots 0 to 3 are scanned for any other zone still in use; zones are compared by
			// reference.
			boolean hasMultipleZones = false;
			for (int i = 0; i < 4; i++) {
				ZoneId zoneAt = garrabexSession.getZoneAt(i);
				if (zoneAt != currentZone && speakerController.isZoneInUse(zoneAt)) {
					hasMultipleZones = true;
				}
			}
			// The session count is read before this zone is cleared. The controller shuts down
			// only when that count was 0 and no other zone was in use.
			final int master = speakerController.getActiveSessionCount();
			garrabexSession.removeZone(currentZone);
			speakerController.clearZone(currentZone);
			if (master == 0 && !hasMultipleZones) {
				speakerController.shutdown();
			}
		}
		// Runs on success and on failure alike, so the module key leaves the service set whenever
		// polling ends.
		garrabexSession.removeServiceFromSet(ZoneModuleStore.zoneModuleKey(currentZone));
	}

	/**
	 * switchSpeaker and startSwitch use the context and listener without null checks, so no switch
	 * may start after this.
	 */
	public void release() {
		listener = null;
		context = null;
	}

	/**
	 * currentZone is set before the checks, so it stays set even when a check returns early with a
	 * toast. The ready flag is set only once the switch starts.
	 */
	public void switchSpeaker(DeviceGroup device, ZoneId zone, boolean isUpdateChecked, boolean isGroupChecked) {
		currentZone = zone;

		// Each of these checks ends the switch with a short toast. When several apply, the first
		// one in this order decides the message.
		if (SpeakerZoneUtils.isSpeakerConnected(device)) {
			Toast.makeText(context.getApplicationContext(), StringResourceIds.speakerConnectedMessage, Toast.LENGTH_SHORT).show();
			return;
		}
		if (garrabexSession.canRetrieveUpdate(device)) {
			Toast.makeText(context.getApplicationContext(), StringResourceIds.updateAvailableMessage, Toast.LENGTH_SHORT).show();
			return;
		}
		if (speakerController.isDeviceBusy(device)) {
			Toast.makeText(context.getApplicationContext(), StringResourceIds.deviceBusyMessage, Toast.LENGTH_SHORT).show();
			return;
		}
		// A shown dialog stops the switch here; it continues through onJoin once confirmed. The
		// membership dialog is shown only for a speaker that needs an MCU update; otherwise the
		// switch goes on.
		if (!isUpdateChecked && SpeakerZoneUtils.isDeviceActive(device)) {
			switchDialogHelper.showSpeakerUpdateDialog(device, true, this);
			return;
		} else if (!isGroupChecked && SpeakerZoneUtils.isDeviceGrouped(device)) {
			switchDialogHelper.showSpeakerMembershipDialog(device, true, this);
			if (garrabexSession.needsMcuUpdate(device)) {
				return;
			}
		}
		// Set Switching to true
		zoneManager.setReady(true, ZoneModuleStore.zoneModuleKey(zone));
		// The zone is dropped from the controller before the device is bound and polled.
		speakerController.removeZone(currentZone);
		startSwitch(device);
	}

	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	/**
	 * Re-runs the whole switch for the stored zone with the dialog's flags, so the toast checks
	 * run again too.
	 */
	@Override
	public void onJoin(DeviceGroup device, boolean isUpdateChecked, boolean isGroupChecked) {
		switchSpeaker(device, currentZone, isUpdateChecked, isGroupChecked);
	}

	/**
	 * Leaving from a dialog takes no action, so the switch simply stays stopped.
	 */
	@Override
	public void onLeave(DeviceGroup device, boolean isUpdateChecked, boolean isGroupChecked) {}
}
