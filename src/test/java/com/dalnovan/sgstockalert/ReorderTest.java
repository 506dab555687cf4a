package com.dalnovan.sgstockalert;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReorderTest extends AppTestBase {

	@Test
	public void dragSwapsTwoRowsAndDoneSavesTheOrder() throws Exception {
		start();
		add("DBS Group Holdings", "OCBC Bank", "Singtel");
		d.menu("Re-order list");
		d.drag(0, 2);
		assertTrue(d.screen().contains("1:Singtel\n2:OCBC Bank\n3:DBS Group Holdings\n"));
		d.menu("Done");
		assertTrue(d.screen().contains("0: Singtel  2.350 (up)"));
		assertTrue(d.screen().contains("2: DBS Group Holdings"));
	}

	@Test
	public void aTapLeavesTheOrderBackSavesAndHomeDoesNot() throws Exception {
		start();
		add("DBS Group Holdings", "OCBC Bank", "Singtel");
		d.menu("Re-order list");
		d.drag(1, 2);
		d.drag(1, 1);
		assertTrue(d.screen().contains("1:DBS Group Holdings\n2:Singtel\n3:OCBC Bank\n"));
		d.back();
		assertTrue(d.screen().contains("0: DBS Group Holdings  34.500 (up)  H: ----  L: ----  V: ----  msg:msgoff\n1: Singtel"));

		d.menu("Re-order list");
		d.drag(0, 1);
		d.perform("home");
		assertTrue(d.screen().contains("0: DBS Group Holdings"));
	}
}
