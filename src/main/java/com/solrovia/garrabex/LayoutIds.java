package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class LayoutIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int activity_tunein = R.layout.activity_tunein;
    public static int custom_name_layout = R.layout.custom_name_layout;
    public static int deezer_activity = R.layout.deezer_activity;
    public static int deviceSetupHeaderLayout = R.layout.device_setup_header_layout;
    public static int dtsVideoLayout = R.layout.dts_video_layout;
    public static int dts_speaker_setup_fragment = R.layout.dts_speaker_setup_fragment;
    public static int dts_speaker_setup_list_header = R.layout.dts_speaker_setup_list_header;
    public static int emptyListText = R.layout.empty_list_text;
    public static int emptyText = R.layout.empty_text;
    public static int emptyTextLayout = R.layout.empty_text_layout;
    public static int emptyTextView = R.layout.empty_text_view;
    public static int emptyViewLayout = R.layout.empty_view_layout;
    public static int empty_list_text = R.layout.empty_list_text;
    public static int fragment_nowplaying = R.layout.fragment_nowplaying;
    public static int fragment_playlist_edit = R.layout.fragment_playlist_edit;
    public static int groupSelectDeviceFragment = R.layout.group_select_device_fragment;
    public static int layoutBindingBase = R.layout.rearchannel_surround_setup_info_layout;
    public static int layoutMoreSpeakers = R.layout.layout_more_speakers;
    public static int listFragmentLayout = R.layout.list_fragment_layout;
    public static int list_category_item = R.layout.list_category_item;
    public static int list_fragment = R.layout.list_fragment;
    public static int list_item_empty_media = R.layout.list_item_empty_media;
    public static int main_layout = R.layout.main_layout;
    public static int mediaBrowserActivity = R.layout.media_browser_activity;
    public static int moduleFragment = R.layout.module_fragment;
    public static int noContentLayout = R.layout.no_content_layout;
    public static int now_playing_loading = R.layout.now_playing_loading;
    public static int playlistHeaderLayout = R.layout.playlist_header_layout;
    public static int popup_list_item = R.layout.popup_list_item;
    public static int progressDialog = R.layout.progress_dialog;
    public static int screenlayout_setup_customname_one = R.layout.screenlayout_setup_customname_one;
    public static int setup_header = R.layout.setup_header;
    public static int stereo_mode_three_setup_fragment = R.layout.stereo_mode_three_setup_fragment;
    public static int tuneInLoginFragment = R.layout.tune_in_login_fragment;
    public static int tunein_login = R.layout.tunein_login;
    public static int updateSoftwareFragment = R.layout.update_software_fragment;
    public static int volume_override_dialog = R.layout.volume_override_dialog;
    // END named resource ids
}
