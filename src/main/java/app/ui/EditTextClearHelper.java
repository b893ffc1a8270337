package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.SimpleColorFilter;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.StringIds;
import util.StringUtils;

public abstract class EditTextClearHelper {

    private static void clearOnDrawableTap(final EditText editText) {
        // setOnTouchListener replaces any listener already on the view. The padding of 20 is in
        // pixels.
        editText.setCompoundDrawablePadding(20);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Index 2 is the right drawable in getCompoundDrawables order: left, top, right,
                // bottom.
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (editText.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                        // Only a release at or beyond getWidth() minus the icon width clears the
                        // text.
                        if (event.getX() >= (editText.getWidth() -
                                (editText.getCompoundDrawables()[DRAWABLE_RIGHT]
                                        .getBounds()
                                        .width()))) {
                            editText.setText("");
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch itself, for focus and
                // cursor placement.
                return false;
            }


        });
    }

    public static Drawable getClearIconDrawable(Context context){
        final int[] ATTRS = new int[]{AttrIds2.clearIcon};
        TypedArray ta = context.obtainStyledAttributes(ATTRS);

        //get the resource ID for clear view (if value not specified, default to 0)
        int[] drawableId = {0};
        // The id is 0 when the theme does not set the attribute.
        drawableId[0] = ta.getResourceId(0, 0);

        // Recycled once the id is read; the TypedArray must not be used after this.
        ta.recycle();

        //return the drawable image by resource ID
        return ContextCompat.getDrawable(context,  drawableId[0]);
    }

    /**
     * Attaches a clear icon to the specified {@link EditText}.
     * <p>
     * The clear icon is displayed only when the specified {@link EditText} has text in it.
     * <p>
     * Tapping the clear icon clears the {@link EditText} text.
     *
     * @param context         the {@linkplain Context context} used to resolve the icon
     * @param editText        the {@link EditText} on which the clear icon should be attached
     */
    public static void attachClearIcon(Context context, final EditText editText) {
        // Each call adds another watcher and replaces the touch listener, so attach once per
        // EditText.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // show drawable if text is not empty
                if (StringUtils.isNotEmpty(editText.getText().toString())) {
                    // The icon is resolved again on every text change.
                    Drawable drawable = getClearIconDrawable(context);

                    editText.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            drawable,
                            null
                    );
                } else {
                    editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

            }
        });

        // make drawableRight clickable and listen to any click action on it
        clearOnDrawableTap(editText);
    }

    /**
     * Attaches a colored clear icon to the specified {@link EditText}.
     * <p>
     * The clear icon is displayed only when the specified {@link EditText} has text in it.
     * <p>
     * Tapping the clear icon clears the {@link EditText} text.
     *
     * @param context         the {@linkplain Context context} used to resolve the icon
     * @param editText        the {@link EditText} on which the clear icon should be attached
     */
    public static void attachColoredClearIcon(Context context, final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // show drawable if text is not empty
                if (StringUtils.isNotEmpty(editText.getText().toString())) {
                    Drawable drawable = getClearIconDrawable(context);
                    // With no drawable, the current compound drawables stay as they are.
                    if (drawable != null){
                        final int px24dp = ApplicationSingleton.dpToPx(24);
                        final int px8dp = ApplicationSingleton.dpToPx(8);
                        // setCompoundDrawables uses the drawable's own bounds, so they are set
                        // first, to a 24 dp square.
                        drawable.setBounds(0, 0, px24dp, px24dp);
                        drawable.setColorFilter(new SimpleColorFilter(ContextCompat.getColor(context, StringIds.clearIconColor)));
                        editText.setCompoundDrawables(null, null, drawable, null);
                        // Replaces all padding: 8 dp on the right and 0 elsewhere.
                        editText.setPadding(0, 0, px8dp, 0);
                    }
                } else {
                    editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        });

        // make drawableRight clickable and listen to any click action on it
        clearOnDrawableTap(editText);
    }
}
