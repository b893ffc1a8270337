package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;

class NextTrackRunnable implements Runnable
{
	final NotificationButtonReceiver receiver;

	NextTrackRunnable(NotificationButtonReceiver receiver)
	{
		this.receiver = receiver;
	}

	public void run()
	{
		receiver.player.prepareForNotificationAction();

		// Stops the receiver from starting a second next-track thread until the flag is cleared
		// below.
		receiver.nextTrackPending = true;
		ZoneId zone = receiver.player.currentZoneId;
		int iIndex = GarraBexController.getInstance().toZoneIndex(zone);

		// The skip is dropped only when the zone's source is Pandora or IxsaVex, that player
		// exists, and it reports skip restricted. A null player counts as unrestricted.
		if (!(receiver.player.getMediaSource(zone) == MediaSource.PANDORA_MEDIA &&
				receiver.player.zoneStates[iIndex].pandoraPlayer != null && receiver.player.zoneStates[iIndex].pandoraPlayer.isSkipRestricted())
			&& !(receiver.player.getMediaSource(zone) == MediaSource.IXSAVEX_MEDIA &&
				receiver.player.zoneStates[iIndex].ixsaVexPlayer != null && receiver.player.zoneStates[iIndex].ixsaVexPlayer.isSkipRestricted()))
		{
			receiver.player.playNextTrack(true, zone, false);
		}

		if (receiver.player.isZonePlaying(zone) || receiver.player.isZonePaused(zone))
		{
			if (receiver.player.getZoneMetadata(zone) != null)
			{
				receiver.player.updateNotification(zone);
			}
		}

		receiver.nextTrackPending = false;
	}
}
