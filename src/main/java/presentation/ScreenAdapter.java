package presentation;

import android.view.View;

/**
 * What a two-choice screen shows: an image and a label for each choice, a description, and the
 * click listener of each choice. The screen's binding reads it.
 */
public class ScreenAdapter {

    private final int firstImageRes;
    private final int firstLabelRes;
    private final int secondImageRes;
    private final int secondLabelRes;
    private final int descriptionRes;
    private final View.OnClickListener firstClickListener;
    private final View.OnClickListener secondClickListener;

    public ScreenAdapter(int firstImageRes, int firstLabelRes, int secondImageRes, int secondLabelRes, int descriptionRes,
                         View.OnClickListener firstClickListener, View.OnClickListener secondClickListener) {
        this.firstImageRes = firstImageRes;
        this.firstLabelRes = firstLabelRes;
        this.secondImageRes = secondImageRes;
        this.secondLabelRes = secondLabelRes;
        this.descriptionRes = descriptionRes;
        this.firstClickListener = firstClickListener;
        this.secondClickListener = secondClickListener;
    }

    public int getFirstImageRes() {
        return firstImageRes;
    }

    public int getFirstLabelRes() {
        return firstLabelRes;
    }

    public int getSecondImageRes() {
        return secondImageRes;
    }

    public int getSecondLabelRes() {
        return secondLabelRes;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    public View.OnClickListener getFirstClickListener() {
        return firstClickListener;
    }

    public View.OnClickListener getSecondClickListener() {
        return secondClickListener;
    }
}
