/*
 * Runs a previous-track press for the player's current zone off the broadcast thread: sets the
 * pending flag, plays the previous track, refreshes the notification if the zone is playing or
 * paused with metadata, then clears the flag.
 */
package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.ZoneId;

class PreviousTrackRunnable implements Runnable
{
	final NotificationButtonReceiver receiver;

	PreviousTrackRunnable(NotificationButtonReceiver receiver)
	{
		this.receiver = receiver;
	}

	public void run()
	{
		receiver.player.prepareForNotificationAction();

		receiver.previousTrackPending = true;
		ZoneId zone = receiver.player.currentZoneId;

		receiver.player.playPreviousTrack(zone);

		if (receiver.player.isZonePlaying(zone) || receiver.player.isZonePaused(zone))
		{
			if (receiver.player.getZoneMetadata(zone) != null)
			{
				receiver.player.updateNotification(zone);
			}
		}

		receiver.previousTrackPending = false;
	}
}
