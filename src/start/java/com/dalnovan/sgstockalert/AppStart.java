/*
 * Runs the app headless and prints each screen through Device. It prints the first screen and tabs
 * 1 to 4, then returns to tab 0. It then performs each action from the actions property in order,
 * echoing it before printing the resulting screen.
 */
package com.dalnovan.sgstockalert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches the app as the launcher would, against the stub server, prints the
 * main screen and each tab, then runs the actions given in -Dactions (separated by ';'), printing
 * the screen after each. Actions: tab N, menu TITLE, tap N, press BUTTON, set ID TEXT, click ID,
 * back, home, drag FROM TO, push MESSAGE, restart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Device d = new Device();
		d.launch();
		System.out.println(d.screen());
		for (int tab = 1; tab <= 4; tab++) {
			d.tab(tab);
			System.out.println(d.screen());
		}
		d.tab(0);
		// Without the property, the split yields one empty string, which the blank check skips.
		for (String action : System.getProperty("actions", "").split(";")) {
			if (action.trim().isEmpty())
				continue;
			System.out.println("> " + action.trim());
			d.perform(action.trim());
			System.out.println(d.screen());
		}
	}
}
