/*
 * Handles the notification's next, previous, play/pause and close buttons, whose action strings
 * are the app package name plus a fixed suffix. When the player has a session state, each button
 * is debounced per session id and sent to the controller for the session's target. Without a
 * session, buttons are debounced per zone index and act on the player's current zone, with next
 * and previous run on new threads by NextTrackRunnable and PreviousTrackRunnable. Close either
 * asks the controller to close the session or hides the notification and resets all four zones.
 */
package com.solrovia.garrabex.sdk.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.HashMap;
import java.util.Map;

class NotificationButtonReceiver extends BroadcastReceiver
{

	/**
	 * Last accepted press time for each zone index 0..3, in System.currentTimeMillis units; a zero
	 * entry means no press has been accepted yet.
	 */
	private final long[] playPauseZoneTimes = new long[4];
	private final long[] nextZoneTimes = new long[4];
	private final long[] previousZoneTimes = new long[4];
	/**
	 * Raw maps from session id to the Long time of the last accepted press, one map per button.
	 */
	private final Map playPauseSessionTimes = new HashMap();
	private final Map nextSessionTimes = new HashMap();
	private final Map previousSessionTimes = new HashMap();
	/**
	 * Checked here before starting a new thread; the runnables set these flags true when they
	 * start and false when they finish.
	 */
	boolean nextTrackPending = false;  // the next track is being performed
	boolean previousTrackPending = false;  // the previous track is being performed
	final GarraBexPlayer player;

	// Member Methods
	NotificationButtonReceiver(GarraBexPlayer player)
	{
		this.player = player;
	}

	/**
	 * Returns true to drop the press when the last accepted one for this session was at most
	 * debounceInterval ago. Example: interval 500, last 1000, now 1400 gives 400 <= 500, so the
	 * press is ignored and the stored time stays 1000; at 1600 it is accepted and 1600 is stored.
	 * A missing entry counts as time 0.
	 */
	private boolean isSessionActionIgnored(Map sessionTimeMap, String action, String sessionId)
	{
		if (!player.debounceEnabled)
		{
			return false;
		}

		long currentTime = System.currentTimeMillis();
		long lastTimeForAction = 0;

		Long timeForAction = (Long)sessionTimeMap.get(sessionId);

		if (timeForAction != null)
		{
			lastTimeForAction = timeForAction.longValue();
		}

		if (currentTime - lastTimeForAction <= player.debounceInterval)
		{
			new StringBuilder().append("GarraBexPlayerSingleton - Ignore Action [").append(action).append("] within [").append(player.debounceInterval).
					append("] seconds duration for Session [").append(sessionId).append("]");
			return true;
		}
		else
		{
			sessionTimeMap.put(sessionId, Long.valueOf(currentTime));
			return false;
		}
	}

	/**
	 * Same debounce as the session version, but keyed by zone index, so the index must lie in 0..3
	 * to fit the arrays.
	 */
	private boolean isZoneActionIgnored(long[] lastTimeForActions, String action, int zoneIndex)
	{
		if (!player.debounceEnabled)
		{
			return false;
		}

		long currentTime = System.currentTimeMillis();
		long lastTimeForAction = lastTimeForActions[zoneIndex];

		if (currentTime - lastTimeForAction <= player.debounceInterval)
		{
			new StringBuilder().append("GarraBexPlayerSingleton - Ignore Action [").append(action).append("] within [").append(player.debounceInterval).
					append("] seconds duration for Zone [").append(zoneIndex).append("]");
			return true;
		}
		lastTimeForActions[zoneIndex] = currentTime;
		return false;
	}

	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		new StringBuilder().append("GarraBexPlayerSingleton - mNotificationButtonBroadcastReceiver received action - ").append(action);

		final int iIndex = GarraBexController.getInstance().toZoneIndex(player.currentZoneId);

		// Every action string is built from the context's package name, so nothing can be matched
		// without it.
		if (player.context == null)
		{
			return;
		}

		if ((player.context.getPackageName() + "solrovia.intent.action.GARRABEX_NOTIFICATION_NEXT_BUTTON").equals(action))
		{
			// A session takes priority over the local zone: the command goes to the session's
			// target, and a press still counts toward the debounce even when control is disabled.
			if (player.sessionState != null)
			{
				if (isSessionActionIgnored(nextSessionTimes, action, player.sessionState.getSessionId()))
				{
					return;
				}

				if (!player.sessionState.isControlDisabled())
				{
					GarraBexController.getInstance().nextTrack(player.sessionState.getTarget());
				}
			}

			else
			{
				if (isZoneActionIgnored(nextZoneTimes, action, iIndex))
				{
					return;
				}

				new StringBuilder().append("GarraBexPlayerSingleton - bAlreadyCalledNextTrack: ").append(nextTrackPending);

				// Skips the press while an earlier next-track run is still in progress.
				if (!nextTrackPending)
				{
						Thread nextTrackThread = new Thread(new NextTrackRunnable(this));
						nextTrackThread.start();
				}
			}
		}

		else if ((player.context.getPackageName() + "solrovia.intent.action.GARRABEX_NOTIFICATION_PREVIOUS_BUTTON").equals(action))
		{
			if (player.sessionState != null)
			{
				if (isSessionActionIgnored(previousSessionTimes, action, player.sessionState.getSessionId()))
				{
					return;
				}

				if (!player.sessionState.isControlDisabled())
				{
					GarraBexController.getInstance().previousTrack(player.sessionState.getTarget());
				}
			}

			else
			{
				new StringBuilder().append("GarraBexPlayerSingleton - bAlreadyCalledPreviousTrack: ").append(previousTrackPending);

				if (isZoneActionIgnored(previousZoneTimes, action, iIndex))
				{
					return;
				}

				if (!previousTrackPending)
				{
					Thread previousTrackThread = new Thread(new PreviousTrackRunnable(this));
					previousTrackThread.start();
				}
			}
		}

		else if ((player.context.getPackageName() + "solrovia.intent.action.GARRABEX_NOTIFICATION_PLAYPAUSE_BUTTON").equals(action))
		{
			if (player.sessionState != null)
			{
				if (isSessionActionIgnored(playPauseSessionTimes, action, player.sessionState.getSessionId()))
				{
					return;
				}

				if (!player.sessionState.isControlDisabled())
				{
					PlaybackState.PlaybackStatus playbackStatus = player.sessionState.getPlaybackStatus();

					// Any status other than the three listed does nothing.
					switch (playbackStatus)
					{
						case PLAYING:
							GarraBexController.getInstance().pause(player.sessionState.getTarget());
							return;

						case PAUSED:
						case NOT_PLAYING:
							GarraBexController.getInstance().play(player.sessionState.getTarget());
							return;
					}
				}
			}

			else
			{
				if (isZoneActionIgnored(playPauseZoneTimes, action, iIndex))
				{
					return;
				}

				player.prepareForNotificationAction();

				// Toggles the zone: playing pauses, paused resumes, any other state is left as is.
				if (player.isZonePlaying(player.currentZoneId))
				{
					player.pauseZone(player.currentZoneId);
				}
				else if (player.isZonePaused(player.currentZoneId))
				{
					player.resumeZone(player.currentZoneId);
				}

				// The notification is refreshed only when the zone ended up playing or paused and
				// has metadata.
				if (player.isZonePlaying(player.currentZoneId) || player.isZonePaused(player.currentZoneId))
				{
					if (player.getZoneMetadata(player.currentZoneId) != null)
					{
						player.updateNotification(player.currentZoneId);
					}
				}
			}
		}

		else if ((player.context.getPackageName() + "solrovia.intent.action.GARRABEX_NOTIFICATION_CLOSE_BUTTON").equals(action))
		{
			if (player.sessionState != null)
			{
				try
				{
					// A ControllerException here means the target could not close the session,
					// which is reported to the user by a short toast.
					GarraBexController.getInstance().closeSession(player.sessionState.getTarget());
				}
				catch (DeviceGroup.ControllerException e)
				{
					Toast.makeText(player.context.getApplicationContext(), "Close Not Supported", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				// Without a session the app closes locally: the notification is hidden, listeners
				// are told to close the activity, and each zone is reset.
				player.hideNotification();

				Intent closeIntent = new Intent("com.solrovia.garrabex.action.close_activity");
				player.broadcastManager.sendBroadcast(closeIntent);

				GarraBexController pc = GarraBexController.getInstance();

				// Reset all of the zones of their metadata
				for (int i = 0; i < 4; ++i)
				{
					// Each of the four zone indices has its metadata cleared, then its playback
					// and controller state reset.
					ZoneId tempZoneId = pc.toZoneId(i);

					player.logMessage("reset Metadata - initializeNotificationButtons");
					player.setZoneMetadata(null, tempZoneId);
					player.resetZonePlayback(tempZoneId);
					pc.resetZone(tempZoneId);
				}
			}
		}
	}

}
