/*
 * Exercises the app's ads under Robolectric: interstitials picked by a mediation order, the
 * rewarded-video offer when a level starts, and the more-apps bar filled from the server. The
 * order is passed in the system property admob.mediation as comma-separated adapter class names,
 * each followed by | and a parameter. It is set before the action that loads an ad and cleared
 * after each test. Static fields of the application, the ad SDK's factory and three adapter
 * managers are reset by reflection before each test. Results are read from the activities a screen
 * starts, views added to the root layout, log lines and the latest dialog.
 */
package com.zallavio.wiap2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zallavio.qiiwidb.views.AppBar;
import com.zallavio.qiiwidb.views.AppBarApp;
import com.zallavio.wiap2.activities.AppInviteDialogActivity;
import com.zallavio.wiap2.activities.CategoriesActivity;
import com.zallavio.wiap2.activities.GameActivity;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.drag.LetterTarget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.res.android.ResourceTypes;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Interstitials through the mediation adapters, the rewarded video and the more-apps bar. */
public class AdsTest extends AppTest {

	/**
	 * Package of the adapter classes; mediation() and freshAds prefix it to the short names.
	 */
	private static final String ADAPTERS = "com.zallavio.wiap2.mediationadapters.";

	/** Each test is a new app process: the ad SDK and its managers start again. */
	@Before
	public void freshAds() throws Exception {
		// Clearing the initialization flag and the singletons makes the next load set the SDK up
		// again instead of reusing objects from an earlier test.
		setStatic(WordsInAPic2.class, "adsInitialized", false);
		setStatic(com.supersonic.mediationsdk.sdk.SupersonicFactory.class, "instance", null);
		// Class.forName throws ClassNotFoundException if a manager class is absent, which fails
		// the test in setup.
		for (String manager : new String[] { "SupersonicInterstitialManager", "SupersonicOfferwallManager", "SupersonicRewardedVideoManager" })
			setStatic(Class.forName(ADAPTERS + manager), "manager", null);
	}

	@After
	public void defaultMediation() {
		// Cleared so that a later test which sets no order does not inherit this one's.
		System.clearProperty("admob.mediation");
	}

	/**
	 * getDeclaredField finds only fields declared on that class itself, setAccessible opens
	 * private ones, and set(null, …) works for static fields only; an instance field would throw
	 * NullPointerException.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static void mediation(String... adapters) {
		// Example: mediation("A|", "B|X") sets the property to the prefix plus A| and a comma,
		// then the prefix plus B|X and a comma, trailing comma included. With no arguments the
		// property is an empty string.
		StringBuilder order = new StringBuilder();
		for (String adapter : adapters)
			order.append(ADAPTERS).append(adapter).append(',');
		System.setProperty("admob.mediation", order.toString());
	}

	private static Activity menuPastTutorial(String username) {
		Activity activity = mainMenu(username);
		// getNextStartedActivity consumes the queued intent, so the ad-driven intent is the next
		// one the tests read.
		shadowOf(activity).getNextStartedActivity(); // the first run's tutorial
		return activity;
	}

	private static String started(Activity activity) {
		// Each call consumes one started intent and returns null when the queue is empty.
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** The packs screen opened from the main menu for the player's 8th time. */
	private Activity eighthPacksVisit(Activity menu) {
		// Seven recorded visits plus the click's own make eight.
		for (int i = 0; i < 7; i++)
			((WordsInAPic2) menu.getApplication()).sendScreen("Categories");
		menu.findViewById(R.id.mainMenu_imageContainer).performClick();
		Activity packs = RunApp.follow(menu);
		assertTrue(packs instanceof CategoriesActivity);
		return packs;
	}

	@Test
	public void eighthPacksVisitShowsInterstitialUnlessAdFree() {
		Activity menu = menuPastTutorial("adpacks");
		// Set after the menu is reached, so the order applies to the load the packs screen makes;
		// the expected intent is the second adapter's invite screen.
		mediation("ChartboostMediationAdapter|", "AppInviteMediationAdapter|");
		Activity packs = eighthPacksVisit(menu);
		assertEquals(AppInviteDialogActivity.class.getName(), started(packs));

		Activity again = menuPastTutorial("adfree");
		((WordsInAPic2) again.getApplication()).setPurchased("wiap2_adfree");
		assertNull(started(eighthPacksVisit(again)));
	}

	@Test
	public void mediationAdapters() {
		Activity menu = menuPastTutorial("adapters");
		WordsInAPic2 wiap2 = (WordsInAPic2) menu.getApplication();

		// BlockOthers fills the slot with nothing, so the invite below it never shows.
		mediation("BlockOthersMediationAdapter|", "AppInviteMediationAdapter|");
		wiap2.loadAd(menu, false);
		RunApp.settle();
		assertNull(started(menu));

		// The Bellemex takeover sits on rootLayout until tapped.
		mediation("BellemexTakeoverAdapter|SPACE");
		ViewGroup root = (ViewGroup) menu.findViewById(R.id.rootLayout);
		// The child count before the load fixes the index the takeover view is added at, and a
		// click on that view removes it again.
		int children = root.getChildCount();
		wiap2.loadAd(menu, false);
		RunApp.settle();
		assertEquals(children + 1, root.getChildCount());
		root.getChildAt(children).performClick();
		assertEquals(children, root.getChildCount());

		// Cleared so that get(0) is the first InterstitialAd log line of this load.
		ShadowLog.clear();
		mediation("FacebookInterstitialAdapter|PLACEMENT", "AppInviteMediationAdapter|");
		wiap2.loadAd(menu, false);
		RunApp.settle();
		assertEquals("showing placement PLACEMENT", ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
		// The invite after it is not started, so the interstitial answered for the slot.
		assertNull(started(menu));

		// Each show uses the Supersonic interstitial up; the next one is loaded for the next slot.
		mediation("SupersonicInterstitalAdapter|", "AppInviteMediationAdapter|");
		for (int i = 0; i < 2; i++) {
			wiap2.loadAd(menu, false);
			RunApp.settle();
			assertNull(started(menu));
		}
	}

	/**
	 * Depth-first walk over the view tree, adding locked letter targets to the list it is given
	 * and returning that list.
	 */
	private static List<LetterTarget> revealed(View view, List<LetterTarget> found) {
		if (view instanceof LetterTarget && ((LetterTarget) view).isLocked())
			found.add((LetterTarget) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				revealed(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	/** The next level, as the levels screen chains it after a finished one. */
	private Activity nextLevel(Activity from) {
		// Built directly rather than through the levels screen; with load_ad set, starting the
		// screen is what brings up the video offer in the tests below.
		Intent next = new Intent(from, GameActivity.class);
		next.putExtra("level_id", 101L);
		next.putExtra("load_ad", true);
		Activity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
		RunApp.settle();
		return game;
	}

	private static AlertDialog dialog(String title) {
		// The latest dialog of any kind, cast to AlertDialog; the title is asserted first so that
		// a wrong dialog fails here rather than at the button lookup.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void rewardedVideoRevealsFreeLetter() {
		Activity game = nextLevel(menuPastTutorial("videoyes"));
		// Accepting the offer shows the Free letter! dialog, reveals exactly one letter and raises
		// the player's reveal clues, which are read back from the server.
		dialog("Free letter").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RunApp.settle();
		assertTrue(dialog("Free letter!").isShowing());
		assertEquals(1, revealed(game.getWindow().getDecorView(), new ArrayList<LetterTarget>()).size());
		assertTrue(post("get-user-clues.php").contains("\"reveal_clues\":5"));
	}

	@Test
	public void declinedVideoGivesNothingAndIsNotAskedAgainAtOnce() {
		Activity game = nextLevel(menuPastTutorial("videono"));
		// Declining reveals nothing. At the next level the latest dialog is still this same
		// instance, so no new offer appeared, and the ad slot goes to the invite screen instead.
		AlertDialog asked = dialog("Free letter");
		asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		RunApp.settle();
		assertEquals(0, revealed(game.getWindow().getDecorView(), new ArrayList<LetterTarget>()).size());

		mediation("SupersonicMediationAdapter|ASK", "AppInviteMediationAdapter|");
		Activity next = nextLevel(game);
		assertTrue(ShadowAlertDialog.getLatestDialog() == asked);
		assertEquals(AppInviteDialogActivity.class.getName(), started(next));
	}

	@Test
	public void videoAskLeftWithBackLoadsNextAdAsDeclining() {
		Activity game = nextLevel(menuPastTutorial("videoback"));
		// The order is set before the offer is left with back, which then acts as a decline: the
		// next ad loads and starts the invite screen.
		mediation("SupersonicMediationAdapter|ASK", "AppInviteMediationAdapter|");
		dialog("Free letter").onBackPressed();
		RunApp.settle();
		assertEquals(AppInviteDialogActivity.class.getName(), started(game));
	}

	/** An AppBar as a layout would inflate it, its app_bar_url pointing at the server's list. */
	private static AttributeSet appBarAttributes(String url) {
		// A compiled Android binary XML document is assembled in a little-endian buffer of at most
		// 4096 bytes. It holds a string pool, one AppBar start element with the single attribute
		// app_bar_url in AppBar.LOCAL_NS typed as a string, and then its end element.
		final ByteBuffer buf = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		ResourceTypes.ResStringPool_header.Writer strings = new ResourceTypes.ResStringPool_header.Writer();
		final ResourceTypes.ResXMLTree_attrExt.Writer start = new ResourceTypes.ResXMLTree_attrExt.Writer(buf, strings, null, "AppBar");
		// The url's pool index serves both as the raw value and as the typed value's data.
		int value = strings.string(url);
		start.attr(strings.string(AppBar.LOCAL_NS), strings.string("app_bar_url"), value, new ResourceTypes.Res_value((byte) ResourceTypes.Res_value.TYPE_STRING, value), "app_bar_url");
		final ResourceTypes.ResXMLTree_endElementExt.Writer end = new ResourceTypes.ResXMLTree_endElementExt.Writer(buf, strings, null, "AppBar");
		ResourceTypes.ResXMLTree_header.write(buf, strings, new Runnable() {
			public void run() {
				ResourceTypes.ResXMLTree_node.write(buf, ResourceTypes.RES_XML_START_ELEMENT_TYPE, new Runnable() {
					public void run() {
						start.write();
					}
				});
				ResourceTypes.ResXMLTree_node.write(buf, ResourceTypes.RES_XML_END_ELEMENT_TYPE, new Runnable() {
					public void run() {
						end.write();
					}
				});
			}
		});
		// The buffer's position marks how many bytes were written, so only those are copied.
		byte[] xml = new byte[buf.position()];
		buf.position(0);
		buf.get(xml);
		// XmlBlock is a hidden framework class, reached through reflection; newParser returns a
		// parser that also serves as an AttributeSet.
		Object block = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(AdsTest.class.getClassLoader(), "android.content.res.XmlBlock"),
				ReflectionHelpers.ClassParameter.from(byte[].class, xml));
		AttributeSet attributes = ReflectionHelpers.callInstanceMethod(block, "newParser");
		// The first next() returns the start of the document and the second the AppBar start tag,
		// whose attributes the AppBar constructor then reads.
		ReflectionHelpers.callInstanceMethod(attributes, "next");
		ReflectionHelpers.callInstanceMethod(attributes, "next");
		return attributes;
	}

	/**
	 * The same walk as revealed, collecting every app tile.
	 */
	private static List<AppBarApp> tiles(View view, List<AppBarApp> found) {
		if (view instanceof AppBarApp)
			found.add((AppBarApp) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				tiles(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	@Test
	public void moreAppsBarShowsServerListAndOpensTappedApp() {
		Activity menu = menuPastTutorial("appbar");
		// Added to the root layout so that its tiles are part of the screen text read below.
		AppBar bar = new AppBar(menu, appBarAttributes(WordsInAPic2.API_HOST + "get-apps.php"));
		((ViewGroup) menu.findViewById(R.id.rootLayout)).addView(bar);
		List<AppBarApp> apps = new ArrayList<AppBarApp>();
		// Up to 50 settle rounds until the first tile appears, then one more so the remaining
		// tiles and their texts are in place.
		for (int i = 0; i < 50 && apps.isEmpty(); i++) {
			RunApp.settle();
			tiles(bar, apps);
		}
		RunApp.settle();
		assertEquals(2, apps.size());
		// Two tiles in the server's order; the second opens an ACTION_VIEW intent for its own
		// link.
		assertTrue(RunApp.screenText(menu).contains("Words in a Pic\nGeo King\n"));
		apps.get(1).performClick();
		Intent opened = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://apps.example/geo-king", opened.getDataString());
		// A tile whose entry had no url (the list ends there) opens nothing.
		new AppBarApp(menu).performClick();
		assertNull(shadowOf(menu).getNextStartedActivity());

		// Without a list (the server answers an error object) the bar stays empty.
		AppBar broken = new AppBar(menu, appBarAttributes(WordsInAPic2.API_HOST + "no-such-list.php"));
		RunApp.settle();
		assertEquals(0, tiles(broken, new ArrayList<AppBarApp>()).size());
	}
}
