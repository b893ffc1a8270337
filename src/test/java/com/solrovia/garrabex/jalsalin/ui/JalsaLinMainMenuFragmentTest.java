package com.solrovia.garrabex.jalsalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.ListItemConfig;
import app.ui.ListScreens;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * JalsaLin main menu (job 33): a free account sees no My Playlists row (playlists are an
 * entitlement), and tapping Live Radio asks the host for the live radio screen.
 */
@RunWith(RobolectricTestRunner.class)
public class JalsaLinMainMenuFragmentTest {

    @Test
    public void liveRadioRowOpensLiveRadioAndFreeAccountHasNoPlaylists() {
        JalsaLinManager.getInstance().clearSessionData();
        final List<String> actions = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, new IntentFilter("com.solrovia.garrabex.jalsalin.live_radio_fragment"));
        JalsaLinMainMenuFragment menu = new JalsaLinMainMenuFragment();
        AppCompatActivity host = ListScreens.show(menu);
        ShadowLooper.idleMainLooper();

        ListView list = ListScreens.findList(menu.getView());
        assertNotNull(list);
        String liveRadio = host.getString(R.string.JALSALIN_LIVE_RADIO);
        int liveRadioRow = -1;
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            String title = ((ListItemConfig) list.getItemAtPosition(i)).getTitle().toString();
            assertTrue(!title.equals(host.getString(R.string.JALSALIN_MY_PLAYLISTS)));
            if (title.equals(liveRadio)) {
                liveRadioRow = i;
            }
        }
        assertTrue(liveRadioRow >= 0);
        list.performItemClick(list.getChildAt(liveRadioRow), liveRadioRow, liveRadioRow);
        ShadowLooper.idleMainLooper();
        assertEquals(1, actions.size());
    }
}
