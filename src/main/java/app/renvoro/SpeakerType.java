/*
 * Speaker positions used as keys for label, icon and level checks.
 */
package app.renvoro;

public enum SpeakerType {
	SPEAKER_TYPE_FRONT_DEVICE,
	SPEAKER_TYPE_SURROUND_LEFT_DEVICE,
	SPEAKER_TYPE_SURROUND_RIGHT_DEVICE,
	SPEAKER_TYPE_SURROUND_STEREO_DEVICE;	
}
