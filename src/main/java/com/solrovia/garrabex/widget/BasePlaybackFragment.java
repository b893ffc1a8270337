package com.solrovia.garrabex.widget;

import androidx.fragment.app.Fragment;

public abstract class BasePlaybackFragment extends Fragment {
    public enum ControlButton { PLAY_PAUSE, PLAY_STOP, NEXT_TRACK, PREVIOUS_TRACK, SEEK_BAR, SHUFFLE, REPEAT, THUMBS_UP, THUMBS_DOWN, FAVORITE, METADATA_INFO, SCAN }
}
