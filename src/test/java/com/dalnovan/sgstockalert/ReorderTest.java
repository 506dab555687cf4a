/*
 * Exercises the re-order screen opened from the watch-list menu. It covers dragging rows, keeping
 * the new order with Done or Back, losing it with Home, and the two-column layout on a tall
 * screen.
 */
package com.dalnovan.sgstockalert;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ReorderTest extends AppTestBase {

	@Test
	public void dragSwapsTwoRowsAndDoneSavesTheOrder() throws Exception {
		start();
		add("DBS Group Holdings", "OCBC Bank", "Singtel");
		d.menu("Re-order list");
		// Dragging row 0 onto row 2 swaps the two rows and leaves OCBC Bank in the middle. The
		// re-order screen numbers rows from 1, and the watch list numbers them from 0.
		d.drag(0, 2);
		assertTrue(d.screen().contains("1:Singtel\n2:OCBC Bank\n3:DBS Group Holdings\n"));
		d.menu("Done");
		assertTrue(d.screen().contains("0: Singtel  2.350 (up)"));
		assertTrue(d.screen().contains("2: DBS Group Holdings"));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void inTwoColumnsADragBelowTheLeftColumnStaysInIt() throws Exception {
		start();
		DBHandler db = new DBHandler(app);
		List<Stock> stocks = new ArrayList<Stock>();
		for (int pk = 1; pk <= 17; pk++)
			stocks.add(new Stock(pk, "Stock " + pk, "C" + pk));
		// Seventeen stocks are written straight to the database and all of them are made
		// favourites. The restart then makes the screen load them.
		db.refreshStocks(stocks);
		for (int pk = 1; pk <= 17; pk++)
			db.addFavourite(pk);
		d.perform("restart");
		d.menu("Re-order list");
		// With 17 rows in two columns, dropping row 0 at position 12 lands on row 9, the last of
		// the left column. Stock 1 and Stock 10 swap places, while 11 to 13 stay put.
		d.drag(0, 12);
		String screen = d.screen();
		assertTrue(screen, screen.contains("1:Stock 10\n") && screen.contains("10:Stock 1\n11:Stock 11\n12:Stock 12\n13:Stock 13\n"));
	}

	@Test
	public void aTapLeavesTheOrderBackSavesAndHomeDoesNot() throws Exception {
		start();
		add("DBS Group Holdings", "OCBC Bank", "Singtel");
		d.menu("Re-order list");
		d.drag(1, 2);
		// Dropping a row onto itself stands for a tap and leaves the order from the previous swap
		// unchanged.
		d.drag(1, 1);
		assertTrue(d.screen().contains("1:DBS Group Holdings\n2:Singtel\n3:OCBC Bank\n"));
		// Back keeps the new order, so Singtel is now at index 1 of the watch list.
		d.back();
		assertTrue(d.screen().contains("0: DBS Group Holdings  34.500 (up)  H: ----  L: ----  V: ----  msg:msgoff\n1: Singtel"));

		d.menu("Re-order list");
		d.drag(0, 1);
		// Home leaves without saving, so the swap of rows 0 and 1 is lost and DBS stays at index
		// 0.
		d.perform("home");
		assertTrue(d.screen().contains("0: DBS Group Holdings"));
	}
}
