/*
 * Tests the store and the sale campaign against the game server. Billing is unpaid by default or
 * paid through the PaidBilling shadow. The helpers open the main menu with its queued intents
 * drained, reach the store through the action bar button, tap a product by its index in the
 * products container and read clue counts from text views. Worked counts follow from a start of
 * five clues.
 */
package com.zallavio.wiap2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallavio.wiap2.activities.MainMenuActivity;
import com.zallavio.wiap2.activities.SaleCampaignActivity;
import com.zallavio.wiap2.activities.StoreActivity;
import com.zallavio.wiap2.mediationadapters.SupersonicRewardedVideoManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static com.zallavio.wiap2.PacksTest.complete;
import static com.zallavio.wiap2.PacksTest.confirm;
import static com.zallavio.wiap2.PacksTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store and the sale campaign. */
public class StoreTest extends AppTest {

	/** The rewarded-video singleton outlives a test's application (one process per test on a device). */
	@Before
	public void newProcess() throws Exception {
		Field manager = SupersonicRewardedVideoManager.class.getDeclaredField("manager");
		manager.setAccessible(true);
		// The first null is the instance argument, ignored for a static field, and the second is
		// the value written.
		manager.set(null, null);
	}

	static MainMenuActivity menu() {
		MainMenuActivity menu = open(MainMenuActivity.class, null);
		// The menu may queue screens as it opens, so draining here leaves later intent checks
		// seeing only what later taps start.
		while (shadowOf(menu).getNextStartedActivity() != null)
			;
		return menu;
	}

	static StoreActivity storeFrom(MainMenuActivity menu) {
		menu.getSupportActionBar().getCustomView().findViewById(R.id.actionBar_storeButton).performClick();
		return open(StoreActivity.class, started(menu, StoreActivity.class));
	}

	static void buy(StoreActivity store, int product) {
		((ViewGroup)store.findViewById(R.id.store_productsContainer)).getChildAt(product).performClick();
		RunApp.settle();
	}

	static String clues(Activity screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	@Test
	public void storeUnpaidAndFreeClues() {
		register("store1");
		StoreActivity store = storeFrom(menu());
		String text = RunApp.screenText(store);
		// Products are read in shown order, each name followed by its price.
		assertTrue(text, text.contains("5 clues\n20 clues\n€0.99\n60 clues - Popular\n€0.99\n200 clues - Best value\n€0.99\nNo ads\n€0.99\nLevel statistics\n€0.99\n500 clues - Best value\n€0.99"));

		buy(store, 0);
		// Unpaid billing fails and the count stays at five.
		assertEquals("Purchase failed", confirm());
		assertEquals("5 clues", clues(store, R.id.store_clues));

		store.findViewById(R.id.store_videoButton).performClick();
		RunApp.settle();
		assertEquals("Free clues!", confirm());
		// The video adds two clues: 5 + 2 = 7.
		assertEquals("7 clues", clues(store, R.id.store_clues));

		store.findViewById(R.id.store_offerwallButton).performClick();
		RunApp.settle();
		// The offerwall adds five more, 7 + 5 = 12. The menu shows the bare number without
		// "clues".
		assertEquals("12", clues(menu(), R.id.mainMenu_profile_clues));
	}

	@Test
	@Config(shadows = PaidBilling.class)
	public void paidStorePurchasesCreditClues() {
		register("store2");
		MainMenuActivity menu = menu();
		assertEquals("5", clues(menu, R.id.mainMenu_profile_clues));
		StoreActivity store = storeFrom(menu);
		buy(store, 0);
		assertEquals("Thank you!", confirm());
		// Paid billing credits product 0: 5 + 20 = 25.
		assertEquals("25 clues", clues(store, R.id.store_clues));

		// the super purchase (the last product): bought once, then the server no longer offers it
		buy(store, 5);
		assertEquals("Thank you!", confirm());
		// The last product adds 500: 25 + 500 = 525.
		assertEquals("525 clues", clues(store, R.id.store_clues));
		menu = menu();
		// The menu shows the count of 525 as "500+".
		assertEquals("500+", clues(menu, R.id.mainMenu_profile_clues));
		assertFalse(RunApp.screenText(storeFrom(menu)).contains("500 clues"));
	}

	static SaleCampaignActivity saleFromMenu(String username) {
		register(username);
		complete(101);
		MainMenuActivity menu = open(MainMenuActivity.class, null);
		// The sale intent is taken before the queue is drained, so the other screens the menu
		// queues are dropped.
		Intent sale = started(menu, SaleCampaignActivity.class);
		while (shadowOf(menu).getNextStartedActivity() != null)
			;
		return open(SaleCampaignActivity.class, sale);
	}

	@Test
	public void saleCampaignShownOnceWithItsOffer() {
		SaleCampaignActivity sale = saleFromMenu("sale1");
		String text = RunApp.screenText(sale);
		assertTrue(text, text.contains("100 clues") && text.contains("100%") && text.contains("€0.99"));
		// The countdown has to read 46 or 47 hours with valid minutes and seconds, which allows
		// for time passing while the test runs.
		assertTrue(clues(sale, R.id.saleCampaign_countdown), clues(sale, R.id.saleCampaign_countdown).matches("4[67]:[0-5][0-9]:[0-5][0-9]"));

		// unpaid: billing fails, the offer stays
		AlertDialog menuPopup = ShadowAlertDialog.getLatestAlertDialog();
		sale.findViewById(R.id.saleCampaign_buyButton).performClick();
		RunApp.settle();
		// Unpaid, the buy tap opens no new dialog: the latest is still the menu's popup, and the
		// sale screen stays.
		assertSame(menuPopup, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(sale.isFinishing());
		sale.findViewById(R.id.saleCampaign_noThanks).performClick();
		assertTrue(sale.isFinishing());

		// not again right after
		assertNull(started(open(MainMenuActivity.class, null), SaleCampaignActivity.class));
	}

	@Test
	public void saleCampaignLeftWithBackStopsItsCountdown() {
		register("sale3");
		complete(101);
		ActivityController<SaleCampaignActivity> sale = Robolectric.buildActivity(SaleCampaignActivity.class, started(open(MainMenuActivity.class, null), SaleCampaignActivity.class)).setup();
		TextView countdown = (TextView)sale.get().findViewById(R.id.saleCampaign_countdown);
		sale.get().onBackPressed();
		sale.pause().stop().destroy();
		RunApp.settle();
		RunApp.settle();
		// After back and destroy the text is cleared and two more settles run. A countdown still
		// ticking would write the time back, so an empty text shows it stopped.
		countdown.setText("");
		RunApp.settle();
		RunApp.settle();
		assertEquals("", countdown.getText().toString());
	}

	@Test
	@Config(shadows = PaidBilling.class)
	public void paidSaleCampaignCreditsItsClues() {
		SaleCampaignActivity sale = saleFromMenu("sale2");
		sale.findViewById(R.id.saleCampaign_buyButton).performClick();
		RunApp.settle();
		assertEquals("Thank you!", confirm());
		assertTrue(sale.isFinishing());
		// 105 clues are the start of five plus the sale's 100.
		assertTrue(post("get-user-clues.php").contains("\"reveal_clues\":105"));
	}
}
