/*
 * Maps data-binding layouts to their binding classes in both directions. A static SparseIntArray
 * turns each R.layout id into a local index from 1 to 13. The single-view getDataBinder switches
 * on that index, checks the root view's tag against the expected "layout…/<name>_0" string and
 * constructs the matching binding. getLayoutId goes from a tag string back to the R.layout id
 * through the nested TagLayoutIdMap. collectDependencies names the base-adapters mapper as the one
 * other mapper the framework should also consult.
 */
package com.solrovia.garrabex;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import databinding.FragmentChromecastActivateBinding;
import databinding.FragmentChromecastCheckingBinding;
import databinding.FragmentChromecastHelpImproveBinding;
import databinding.FragmentChromecastNoDevicesBinding;
import databinding.FragmentChromecastPleaseWaitBinding;
import databinding.FragmentChromecastSetupFailBinding;
import databinding.FragmentChromecastUpdatedBinding;
import databinding.GenericTextCardCardLayoutBinding;
import databinding.LineInMusicTvAudioDialogLayoutBinding;
import databinding.LineInSetupProgressLayoutBinding;
import databinding.RearchannelEditIntroHeaderLayoutBinding;
import databinding.RearchannelSurroundSetupInfoLayoutBinding;
import databinding.RearchannelSurroundSetupInfoLandBinding;
import databinding.RearchannelSurroundSetupInfoSw600dpLandBinding;
import databinding.TuneinAccountFragmentBinding;

public class DataBinderMapperImpl extends androidx.databinding.DataBinderMapper {
  /**
   * Local indexes start at 1 because SparseIntArray.get returns 0 for a missing key, so
   * getDataBinder can treat 0 as "not a layout of this mapper".
   */
  private static final int LAYOUT_FRAGMENTCHROMECASTACTIVATE = 1;

  private static final int LAYOUT_FRAGMENTCHROMECASTCHECKING = 2;

  private static final int LAYOUT_FRAGMENTCHROMECASTHELPIMPROVE = 3;

  private static final int LAYOUT_FRAGMENTCHROMECASTNODEVICES = 4;

  private static final int LAYOUT_FRAGMENTCHROMECASTPLEASEWAIT = 5;

  private static final int LAYOUT_FRAGMENTCHROMECASTSETUPFAIL = 6;

  private static final int LAYOUT_FRAGMENTCHROMECASTUPDATED = 7;

  private static final int LAYOUT_GENERICTEXTCARDCARDLAYOUT = 8;

  private static final int LAYOUT_LINEINMUSICTVAUDIODIALOGLAYOUT = 9;

  private static final int LAYOUT_LINEINSETUPPROGRESSLAYOUT = 10;

  private static final int LAYOUT_REARCHANNELEDITINTROHEADERLAYOUT = 11;

  private static final int LAYOUT_REARCHANNELSURROUNDSETUPINFOLAYOUT = 12;

  private static final int LAYOUT_TUNEINACCOUNTFRAGMENT = 13;

  /**
   * The capacity of 13 equals the number of puts below. Keys are R.layout ids and values are the
   * LAYOUT_ constants.
   */
  private static final SparseIntArray layoutIdMap = new SparseIntArray(13);

  static {
    // There is one entry per layout id. The three surround setup variants share the
    // rearchannel_surround_setup_info_layout id, so they are covered by a single entry and told
    // apart by tag later.
    layoutIdMap.put(R.layout.fragment_chromecast_activate, LAYOUT_FRAGMENTCHROMECASTACTIVATE);
    layoutIdMap.put(R.layout.fragment_chromecast_checking, LAYOUT_FRAGMENTCHROMECASTCHECKING);
    layoutIdMap.put(R.layout.fragment_chromecast_help_improve, LAYOUT_FRAGMENTCHROMECASTHELPIMPROVE);
    layoutIdMap.put(R.layout.fragment_chromecast_no_devices, LAYOUT_FRAGMENTCHROMECASTNODEVICES);
    layoutIdMap.put(R.layout.fragment_chromecast_please_wait, LAYOUT_FRAGMENTCHROMECASTPLEASEWAIT);
    layoutIdMap.put(R.layout.fragment_chromecast_setup_fail, LAYOUT_FRAGMENTCHROMECASTSETUPFAIL);
    layoutIdMap.put(R.layout.fragment_chromecast_updated, LAYOUT_FRAGMENTCHROMECASTUPDATED);
    layoutIdMap.put(R.layout.generic_text_card_card_layout, LAYOUT_GENERICTEXTCARDCARDLAYOUT);
    layoutIdMap.put(R.layout.line_in_music_tv_audio_dialog_layout, LAYOUT_LINEINMUSICTVAUDIODIALOGLAYOUT);
    layoutIdMap.put(R.layout.line_in_setup_progress_layout, LAYOUT_LINEINSETUPPROGRESSLAYOUT);
    layoutIdMap.put(R.layout.rearchannel_edit_intro_header_layout, LAYOUT_REARCHANNELEDITINTROHEADERLAYOUT);
    layoutIdMap.put(R.layout.rearchannel_surround_setup_info_layout, LAYOUT_REARCHANNELSURROUNDSETUPINFOLAYOUT);
    layoutIdMap.put(R.layout.tunein_account_fragment, LAYOUT_TUNEINACCOUNTFRAGMENT);
  }

  @Override
  public List<androidx.databinding.DataBinderMapper> collectDependencies() {
    ArrayList<androidx.databinding.DataBinderMapper> result = new ArrayList<androidx.databinding.DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(androidx.databinding.DataBindingComponent bindingComponent, View view, int layoutId) {
    // For an id absent from layoutIdMap, get returns 0, the switch is skipped, and the method
    // returns null.
    int localizedLayoutId = layoutIdMap.get(layoutId);
    if(localizedLayoutId > 0) {
      // A null tag means the view carries no layout tag, which fails with a RuntimeException
      // before any case is tried.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTCHROMECASTACTIVATE: {
          // The tag must match this exact string. The "layout/" folder prefix and "_0" suffix both
          // belong to it, so a tag from any other resource folder fails here.
          if("layout/fragment_chromecast_activate_0".equals(tag)) {
            return new FragmentChromecastActivateBinding(bindingComponent, view);
          }
          // A tag that is present but does not match ends in an IllegalArgumentException that
          // quotes the received value.
          throw new IllegalArgumentException("The tag for fragment_chromecast_activate is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCHROMECASTCHECKING: {
          if("layout/fragment_chromecast_checking_0".equals(tag)) {
            return new FragmentChromecastCheckingBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_chromecast_checking is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCHROMECASTHELPIMPROVE: {
          if("layout/fragment_chromecast_help_improve_0".equals(tag)) {
            return new FragmentChromecastHelpImproveBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_chromecast_help_improve is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCHROMECASTNODEVICES: {
          if("layout/fragment_chromecast_no_devices_0".equals(tag)) {
            return new FragmentChromecastNoDevicesBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_chromecast_no_devices is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCHROMECASTPLEASEWAIT: {
          if("layout/fragment_chromecast_please_wait_0".equals(tag)) {
            return new FragmentChromecastPleaseWaitBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_chromecast_please_wait is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCHROMECASTSETUPFAIL: {
          if("layout/fragment_chromecast_setup_fail_0".equals(tag)) {
            return new FragmentChromecastSetupFailBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_chromecast_setup_fail is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCHROMECASTUPDATED: {
          if("layout/fragment_chromecast_updated_0".equals(tag)) {
            return new FragmentChromecastUpdatedBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_chromecast_updated is invalid. Received: " + tag);
        }
        case  LAYOUT_GENERICTEXTCARDCARDLAYOUT: {
          if("layout/generic_text_card_card_layout_0".equals(tag)) {
            return new GenericTextCardCardLayoutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for generic_text_card_card_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_LINEINMUSICTVAUDIODIALOGLAYOUT: {
          if("layout/line_in_music_tv_audio_dialog_layout_0".equals(tag)) {
            return new LineInMusicTvAudioDialogLayoutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for line_in_music_tv_audio_dialog_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_LINEINSETUPPROGRESSLAYOUT: {
          if("layout/line_in_setup_progress_layout_0".equals(tag)) {
            return new LineInSetupProgressLayoutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for line_in_setup_progress_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_REARCHANNELEDITINTROHEADERLAYOUT: {
          if("layout/rearchannel_edit_intro_header_layout_0".equals(tag)) {
            return new RearchannelEditIntroHeaderLayoutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for rearchannel_edit_intro_header_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_REARCHANNELSURROUNDSETUPINFOLAYOUT: {
          // The three tags are tried in order, default then land then sw600dp-land, and each has
          // its own binding class. For example, the tag
          // "layout-land/rearchannel_surround_setup_info_layout_0" fails this check, matches the
          // next one and yields RearchannelSurroundSetupInfoLandBinding.
          if("layout/rearchannel_surround_setup_info_layout_0".equals(tag)) {
            return new RearchannelSurroundSetupInfoLayoutBinding(bindingComponent, view);
          }
          if("layout-land/rearchannel_surround_setup_info_layout_0".equals(tag)) {
            return new RearchannelSurroundSetupInfoLandBinding(bindingComponent, view);
          }
          if("layout-sw600dp-land/rearchannel_surround_setup_info_layout_0".equals(tag)) {
            return new RearchannelSurroundSetupInfoSw600dpLandBinding(bindingComponent, view);
          }
          // The exception is reached only when the tag matches none of the three folder variants.
          throw new IllegalArgumentException("The tag for rearchannel_surround_setup_info_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_TUNEINACCOUNTFRAGMENT: {
          if("layout/tunein_account_fragment_0".equals(tag)) {
            return new TuneinAccountFragmentBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for tunein_account_fragment is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids not in layoutIdMap, since every case either returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(androidx.databinding.DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, so views[0] below is always present.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIdMap.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked. For a registered layout with a tagged first view,
      // the method still returns null because no case here builds a binding from several roots.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same value used for an unknown tag.
    if (tag == null) {
      return 0;
    }
    // An unknown tag gives null from the map, and that becomes 0 rather than an unboxing
    // NullPointerException.
    Integer tmpVal = TagLayoutIdMap.tagToLayoutId.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * The map lives in a nested holder class, so its static block runs only when tagToLayoutId is
   * first touched, which happens on the first getLayoutId call with a non-null tag.
   */
  private abstract static class TagLayoutIdMap {
    /**
     * The capacity of 15 equals the number of puts below. That is two more than layoutIdMap
     * because of the two extra orientation tags.
     */
    static final HashMap<String, Integer> tagToLayoutId = new HashMap<String, Integer>(15);

    static {
      tagToLayoutId.put("layout/fragment_chromecast_activate_0", R.layout.fragment_chromecast_activate);
      tagToLayoutId.put("layout/fragment_chromecast_checking_0", R.layout.fragment_chromecast_checking);
      tagToLayoutId.put("layout/fragment_chromecast_help_improve_0", R.layout.fragment_chromecast_help_improve);
      tagToLayoutId.put("layout/fragment_chromecast_no_devices_0", R.layout.fragment_chromecast_no_devices);
      tagToLayoutId.put("layout/fragment_chromecast_please_wait_0", R.layout.fragment_chromecast_please_wait);
      tagToLayoutId.put("layout/fragment_chromecast_setup_fail_0", R.layout.fragment_chromecast_setup_fail);
      tagToLayoutId.put("layout/fragment_chromecast_updated_0", R.layout.fragment_chromecast_updated);
      tagToLayoutId.put("layout/generic_text_card_card_layout_0", R.layout.generic_text_card_card_layout);
      tagToLayoutId.put("layout/line_in_music_tv_audio_dialog_layout_0", R.layout.line_in_music_tv_audio_dialog_layout);
      tagToLayoutId.put("layout/line_in_setup_progress_layout_0", R.layout.line_in_setup_progress_layout);
      tagToLayoutId.put("layout/rearchannel_edit_intro_header_layout_0", R.layout.rearchannel_edit_intro_header_layout);
      tagToLayoutId.put("layout/rearchannel_surround_setup_info_layout_0", R.layout.rearchannel_surround_setup_info_layout);
      // The land and sw600dp-land tags map to the same id as the default tag. getLayoutId
      // therefore gives one id for all three, and getDataBinder then picks the binding class by
      // tag.
      tagToLayoutId.put("layout-land/rearchannel_surround_setup_info_layout_0", R.layout.rearchannel_surround_setup_info_layout);
      tagToLayoutId.put("layout-sw600dp-land/rearchannel_surround_setup_info_layout_0", R.layout.rearchannel_surround_setup_info_layout);
      tagToLayoutId.put("layout/tunein_account_fragment_0", R.layout.tunein_account_fragment);
    }
  }
}
