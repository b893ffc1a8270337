package app.alleren.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.ui.ListItemConfig;
import app.ui.ListScreens;
import app.ui3.SoundbarUtils;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.speakers.SimulatedSpeakers;

/**
 * Home theater from Settings' home theater row: with no home theater yet, its set-up screens make the Den
 * soundbar the front of one with the Bedroom and Living Room as its surrounds and the Subwoofer, or with the Subwoofer
 * alone; the edit screens show and change their distances, trim and move the subwoofer and disband it on the speakers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTheaterSetupDisbandTest {

    private MainActivity activity;
    private SimulatedSpeakers.Speaker den;

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    /**
     * The soundbar, the layout (two surrounds and a subwoofer), the left surround, the right surround (the left one,
     * tapped again, only tells why it can't be), then the confirm screen's button; the home theater's distance screen
     * then shows each speaker's distance, and its step-up button sends the left surround one foot more.
     * The screen is tall enough to show every soundbar row: a chosen row scrolls the list to its end, which
     * never ends here for rows below the screen.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void setUpScreensMakeTheSoundbarSurroundsAndSubwooferAHomeTheaterWhoseDistancesShow() throws Exception {
        activity = StartScreens.startToMainScreen();
        den = SimulatedSpeakers.byName("Den");
        // Den and Bedroom can take rear channels (Kitchen, linked to the Living Room, is in use); Den here
        // has no TV input (that asks for the TV as source first) and announces a subwoofer.
        den.capabilities.remove("tv-multiroom");
        den.capabilities.add("subwoofer");
        for (String name : new String[] {"Den", "Bedroom"}) {
            SimulatedSpeakers.byName(name).capabilities.add("rear-channel");
        }
        assertTrue(StartScreens.waitFor(() -> GarraBexController.getInstance().findDevice(den.id) != null
                && GarraBexController.getInstance().findDevice(den.id).supportsFeature(InputSource.REAR_CHANNEL)));
        openHomeTheaters();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("AlleRenIntroFragmentTag")));
        screen("AlleRenIntroFragmentTag").getView().findViewById(ViewIds.primary_button).performClick();

        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("AlleRenSelectSoundbarFragmentTag")));
        StartScreens.tapListRow(activity, "AlleRenSelectSoundbarFragmentTag", named("Den"));
        screen("AlleRenSelectSoundbarFragmentTag").getView().findViewById(ViewIds.confirmButton).performClick();

        // The layout screen: one step up the surround row gives two surrounds, one up the subwoofer row below it a subwoofer.
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("SelectSurroundSubwooferLayoutFragment")));
        ListView layouts = ListScreens.filledList(screen("SelectSurroundSubwooferLayoutFragment"));
        int surroundRow = layouts.getHeaderViewsCount();
        press(layouts.getAdapter().getView(surroundRow, null, layouts).findViewById(ViewIds.rightButtonView));
        press(layouts.getAdapter().getView(surroundRow + 1, null, layouts).findViewById(ViewIds.rightButtonView));
        screen("SelectSurroundSubwooferLayoutFragment").getView().findViewById(ViewIds.footer_button).performClick();

        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("AlleRenSelectLeftSurroundFragmentTag")));
        // The left surround screen's header reads in full.
        ListView left = ListScreens.filledList(screen("AlleRenSelectLeftSurroundFragmentTag"));
        assertEquals(activity.getString(StringResourceIds.left_surround_header),
                ((TextView) left.getAdapter().getView(left.getHeaderViewsCount() - 1, null, left).findViewById(ViewIds.headerText)).getText().toString());
        StartScreens.tapListRow(activity, "AlleRenSelectLeftSurroundFragmentTag", named("Bedroom"));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("AlleRenSelectRightSurroundFragmentTag")));
        // The Bedroom, tapped again, says it is the left surround already and the screen stays.
        StartScreens.tapListRow(activity, "AlleRenSelectRightSurroundFragmentTag", named("Bedroom"));
        assertEquals(activity.getString(StringResourceIds.leftSurroundAssignedLabel), ShadowToast.getTextOfLatestToast());
        assertEquals("AlleRenSelectRightSurroundFragmentTag", StartScreens.topTag(activity));
        StartScreens.tapListRow(activity, "AlleRenSelectRightSurroundFragmentTag", named("Living Room"));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("ConfirmAlleRenSetupFragmentTag")));
        screen("ConfirmAlleRenSetupFragmentTag").getView().findViewById(ViewIds.confirmButton).performClick();

        // Setting up pairs with the soundbar and sends the layout: Den fronts it, Bedroom rear left, Living Room rear
        // right, the subwoofer its low frequencies.
        assertTrue(waitLong(() -> StartScreens.topTag(activity).equals("AlleRenSetupSuccessFragmentTag")));
        assertEquals(den.id + ":s " + SimulatedSpeakers.byName("Bedroom").id + ":rl " + SimulatedSpeakers.byName("Living Room").id + ":rr "
                + SimulatedSpeakers.byName("Subwoofer").id + ":lfe", roles());

        // The distance screen shows each row's speaker and distance, the title in full beside its buttons.
        screen("AlleRenSetupSuccessFragmentTag").getView().findViewById(ViewIds.footerButton).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("AlleRenListFragmentTag")));
        StartScreens.tapListRow(activity, "AlleRenListFragmentTag", payload -> payload instanceof SpeakerLayout);
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("EditAlleRenSetupFragment")));
        tapRow("EditAlleRenSetupFragment", "ITEM_TYPE_DISTANCE");
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("EditDistanceToSpeakerFragment")));
        ListView list = ListScreens.filledList(screen("EditDistanceToSpeakerFragment"));
        shadowOf(Looper.getMainLooper()).idle();
        StartScreens.savePicture(activity, new File("target/pictures/home-theater-distances.png"));
        // The soundbar's own distance is the one not set.
        int[] titles = {StringResourceIds.frontStereo, StringResourceIds.rearLeft, StringResourceIds.rearRight, StringResourceIds.subwoofer};
        for (int i = 0; i < titles.length; i++) {
            View row = shownRow(list, activity.getString(titles[i]) + ":");
            TextView distance = row.findViewById(ViewIds.incDecCounterTextView);
            assertEquals(View.VISIBLE, distance.getVisibility());
            assertEquals(i == 0 ? activity.getString(StringResourceIds.distanceNotSet)
                    : SoundbarUtils.formatDistance(den.surround.get(i).distance, activity.getResources()), distance.getText().toString());
            TextView title = row.findViewById(ViewIds.titleText);
            assertEquals(1, title.getLineCount());
        }

        // The rear left's step-up button, held and let go, sends the next distance to the speaker.
        int rearLeft = den.surround.get(1).distance;
        View up = shownRow(list, activity.getString(StringResourceIds.rearLeft) + ":").findViewById(ViewIds.rightButtonView);
        long now = SystemClock.uptimeMillis();
        up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(waitLong(() -> den.surround.get(1).distance == rearLeft + 1));
    }

    /** The row of the list on screen whose title reads so. */
    private static View shownRow(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(ViewIds.titleText);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " on screen");
    }

    /**
     * The soundbar (one announcing a subwoofer), the layout (one subwoofer, no surrounds), then the confirm screen's button;
     * the home theater's edit screen then trims the subwoofer, moves it and disbands the home theater.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void setUpScreensMakeTheSoundbarAndSubwooferAHomeTheaterThatIsTrimmedMovedAndDisbanded() throws Exception {
        activity = StartScreens.startToMainScreen();
        den = SimulatedSpeakers.byName("Den");
        den.capabilities.remove("tv-multiroom");
        den.capabilities.add("rear-channel");
        den.capabilities.add("subwoofer");
        assertTrue(StartScreens.waitFor(() -> GarraBexController.getInstance().findDevice(den.id) != null
                && GarraBexController.getInstance().findDevice(den.id).supportsFeature(InputSource.REAR_CHANNEL)));
        openHomeTheaters();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("AlleRenIntroFragmentTag")));
        screen("AlleRenIntroFragmentTag").getView().findViewById(ViewIds.primary_button).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("AlleRenSelectSoundbarFragmentTag")));
        StartScreens.tapListRow(activity, "AlleRenSelectSoundbarFragmentTag", named("Den"));
        screen("AlleRenSelectSoundbarFragmentTag").getView().findViewById(ViewIds.confirmButton).performClick();

        // The layout screen: one step up the subwoofer row (below the surround row) gives one subwoofer.
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("SelectSurroundSubwooferLayoutFragment")));
        ListView layouts = ListScreens.filledList(screen("SelectSurroundSubwooferLayoutFragment"));
        press(layouts.getAdapter().getView(layouts.getHeaderViewsCount() + 1, null, layouts).findViewById(ViewIds.rightButtonView));
        screen("SelectSurroundSubwooferLayoutFragment").getView().findViewById(ViewIds.footer_button).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("ConfirmAlleRenSetupFragmentTag")));
        screen("ConfirmAlleRenSetupFragmentTag").getView().findViewById(ViewIds.confirmButton).performClick();

        // Den fronts it, the subwoofer plays its low frequencies.
        assertTrue(waitLong(() -> StartScreens.topTag(activity).equals("AlleRenSetupSuccessFragmentTag")));
        assertEquals(den.id + ":s " + SimulatedSpeakers.byName("Subwoofer").id + ":lfe", roles());

        // The success screen's button leads back to the home theaters; the new one's row opens its edit screen.
        screen("AlleRenSetupSuccessFragmentTag").getView().findViewById(ViewIds.footerButton).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("AlleRenListFragmentTag")));
        StartScreens.tapListRow(activity, "AlleRenListFragmentTag", payload -> payload instanceof SpeakerLayout);
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("EditAlleRenSetupFragment")));

        // The level row opens the trim screen, whose list runs from -10: its twelfth place, 1, reaches the subwoofer.
        tapRow("EditAlleRenSetupFragment", "ITEM_TYPE_LEVEL");
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("EditVolumeTrimFragment")));
        // The trim screen offers the test tone.
        ListView trim = ListScreens.filledList(screen("EditVolumeTrimFragment"));
        String tone = activity.getString(StringResourceIds.playWhiteNoise);
        assertTrue(java.util.stream.IntStream.range(0, trim.getCount()).anyMatch(i -> trim.getItemAtPosition(i) instanceof ListItemConfig
                && tone.equals(String.valueOf(((ListItemConfig) trim.getItemAtPosition(i)).getTitle()))));
        choose("EditVolumeTrimFragment", activity.getString(StringResourceIds.subwoofer) + ":", 11);
        assertTrue(StartScreens.waitFor(() -> den.surround.get(1).level == 1));

        // The distance row opens the distance screen, whose list runs from 2: its tenth place, 11, reaches the subwoofer.
        activity.getSupportFragmentManager().popBackStack();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("EditAlleRenSetupFragment")));
        tapRow("EditAlleRenSetupFragment", "ITEM_TYPE_DISTANCE");
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("EditDistanceToSpeakerFragment")));
        choose("EditDistanceToSpeakerFragment", activity.getString(StringResourceIds.subwoofer) + ":", 9);
        assertTrue(StartScreens.waitFor(() -> den.surround.get(1).distance == 11));
        // The subwoofer keeps its trim; the soundbar's own level was never resent.
        assertEquals(1, den.surround.get(1).level);
        assertEquals(0, den.surround.get(0).level);

        // The edit screen's disband, confirmed: the disband screen pairs with the home theater and the soundbar gives it up.
        activity.getSupportFragmentManager().popBackStack();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("EditAlleRenSetupFragment")));
        tapRow("EditAlleRenSetupFragment", "ITEM_DISBAND");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitLong(() -> den.surround.isEmpty()));
        assertTrue(StartScreens.waitFor(() -> GarraBexController.getInstance().getAlleRenSetups().isEmpty()));
    }

    /** Taps the row of the screen's list whose extra is so named, once the list holds it. */
    private void tapRow(String tag, String extra) throws Exception {
        ListView list = ListScreens.filledList(screen(tag));
        assertTrue("no row " + extra + " on " + tag, StartScreens.waitFor(() -> rowOf(list, extra) >= 0));
        list.performItemClick(null, rowOf(list, extra), rowOf(list, extra));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position of the list's row whose extra is so named, or -1. */
    private static int rowOf(ListView list, String extra) {
        for (int position = 0; position < list.getCount(); position++) {
            Object row = list.getItemAtPosition(position);
            if (row instanceof ListItemConfig && extra.equals(String.valueOf(((ListItemConfig) row).getExtra()))) {
                return position;
            }
        }
        return -1;
    }

    /** Opens the level list of the row so titled from its value, picks the value at that place and lets the screen send it. */
    private void choose(String tag, String title, int place) throws Exception {
        ListView list = ListScreens.filledList(screen(tag));
        int position = 0;
        while (!(list.getItemAtPosition(position) instanceof ListItemConfig)
                || !title.equals(String.valueOf(((ListItemConfig) list.getItemAtPosition(position)).getTitle()))) {
            position++;
        }
        list.getAdapter().getView(position, null, list).findViewById(ViewIds.incDecCounterTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView values = ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        values.performItemClick(null, place, place);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void openHomeTheaters() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(activity, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_HOME_THEATER"));
    }

    /** Waits like StartScreens.waitFor, letting the screens' own clock run (their timers and delayed steps) as a user waits. */
    private static boolean waitLong(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The channels Den's home theater holds, as "speaker id:role". */
    private String roles() {
        List<String> roles = new ArrayList<>();
        for (SimulatedSpeakers.SurroundChannel channel : den.surround) {
            roles.add(channel.speakerId + ":" + channel.role);
        }
        return String.join(" ", roles);
    }

    private static java.util.function.Predicate<Object> named(String name) {
        return payload -> payload instanceof DeviceGroup && !(payload instanceof SpeakerLayout) && name.equals(((DeviceGroup) payload).getSelectedName());
    }

    /** A finger down and up on the view. */
    private static void press(android.view.View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment screen(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
