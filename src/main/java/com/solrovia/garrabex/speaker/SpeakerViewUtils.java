package com.solrovia.garrabex.speaker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.PlayerEvents;

/**
 * Utility methods for speaker views.
 */
public abstract class SpeakerViewUtils {

    /**
     * Returns the resource ID associated with a speaker state.
     *
     * @param speakerState the state of the speaker.
     * @return the resource ID associated with the state.
     */
    static int getLabelResourceId(int speakerState) {
        // States 5 and 6 share one icon. Any other value, including 0 or a negative, gets the
        // default icon.
        int resourceId;
        switch (speakerState) {
            case 1:
                resourceId = ResourceIds.speaker_state_one_icon;
                break;
            case 2:
                resourceId = ResourceIds.speaker_state_two_icon;
                break;
            case 3:
                resourceId = ResourceIds.speaker_state_three_icon;
                break;
            case 4:
                resourceId = ResourceIds.speaker_state_four_icon;
                break;
            case 5:
            case 6:
                resourceId = ResourceIds.speaker_state_five_icon;
                break;
            default:
                resourceId = ResourceIds.speaker_state_default_icon;
                break;
        }

        return resourceId;
    }

    /**
     * The Wi-Fi icon for a speaker's signal strength in percent, in four steps.
     *
     * @param signalStrength the signal strength, 0 to 100.
     * @return the drawable resource id.
     */
    public static int getSignalStrengthIcon(int signalStrength) {
        if (signalStrength >= 75) {
            return R.drawable.speaker_signal_strength_4;
        } else if (signalStrength >= 50) {
            return R.drawable.speaker_signal_strength_3;
        } else if (signalStrength >= 25) {
            return R.drawable.speaker_signal_strength_2;
        }
        return R.drawable.speaker_signal_strength_1;
    }

    /**
     * Tints a {@link Drawable} with a color.
     *
     * @param drawable the drawable to tint.
     * @param color    the tint color.
     * @return the tinted drawable.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        // mutate() gives this drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource. wrap() may return a different object, so callers must use
        // the returned drawable, not the argument.
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable.mutate());

        DrawableCompat.setTint(wrappedDrawable, color);

        return wrappedDrawable;
    }

    /**
     * Tints a {@link Drawable} with a {@link ColorStateList}.
     *
     * @param drawable the {@link Drawable} to tint.
     * @param colors   the {@link ColorStateList} to apply.
     * @return the tinted drawable.
     */
    public static Drawable tintDrawableWithColors(Drawable drawable, ColorStateList colors) {
        // Same mutate-and-wrap steps as tintDrawable. The color list lets the tint follow the
        // drawable's state.
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrappedDrawable, colors);

        return wrappedDrawable;
    }

    /**
     * Shows a toast when the result is a {@link PlayerEvents}.
     *
     * @param result the operation result.
     */
    public static void showSpeakerToast(Context context, PlaybackResult result) {
        // Any other result type, including null, shows nothing.
        if (result instanceof PlayerEvents) {
            Toast.makeText(context, StringResourceIds.stringIdSpeakerToast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Updates a {@link SeekBar} to match a color.
     *
     * @param seekBar The {@link SeekBar} that should have its states tinted
     * @param color   The color that the {@link SeekBar} components should be tinted with.
     */
    public static void tintSeekBar(SeekBar seekBar, int color) {
        // Both roles get the same color, so progress and track are not told apart by tint.
        tintSeekBarDual(seekBar, color, color);
    }

    /**
     * Updates a {@link SeekBar} to match two colors.
     *
     * @param seekBar       The {@link SeekBar} that should have its states tinted
     * @param primaryColor  The color that most states of {@link SeekBar} should be tinted with.
     * @param secondaryColor The secondaryColor that the progress state of the {@link SeekBar} should be tinted with.
     */
    public static void tintSeekBarDual(SeekBar seekBar, int primaryColor, int secondaryColor) {
        // Only the filled progress part uses the secondary color. Track, thumb, background tint
        // and ripple all use the primary one.
        ColorStateList primaryColorStateList = ColorStateList.valueOf(primaryColor);
        ColorStateList secondaryColorStateList = ColorStateList.valueOf(secondaryColor);

        // Tint the SeekBar components
        seekBar.setProgressTintList(secondaryColorStateList);
        seekBar.setProgressBackgroundTintList(primaryColorStateList);
        seekBar.setThumbTintList(primaryColorStateList);
        seekBar.setBackgroundTintList(primaryColorStateList);

        // Recolor the ripple background directly so it matches the primary color.
        Drawable backgroundDrawable = seekBar.getBackground();
        // An existing RippleDrawable is reused and recolored. Any other background, or none, is
        // replaced by a new ripple with no content and no mask, so a previous non-ripple
        // background is lost.
        RippleDrawable rippleDrawable = backgroundDrawable != null && backgroundDrawable instanceof RippleDrawable
                ? (RippleDrawable) backgroundDrawable
                : new RippleDrawable(primaryColorStateList, null, null);

        rippleDrawable.setColor(primaryColorStateList);
        // Needed for a newly created ripple. For a reused one it sets the same object again.
        seekBar.setBackground(rippleDrawable);
    }

    /**
     * Background themes a speaker view can be shown on: determined automatically, light or dark.
     */
    public enum BackgroundTheme {
        AUTOMATIC, LIGHT_BACKGROUND, DARK_BACKGROUND
    }
}
