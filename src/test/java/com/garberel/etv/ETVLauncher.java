package com.garberel.etv;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start (README): runs the app on Robolectric as a device would, then shows each of the five
 * tabs in turn and prints the texts it shows. Kept out of the test run.
 */
@RunWith(ETVHost.Runner.class)
public class ETVLauncher {
	private static final String[] TABS = { "Pronósticos", "Mapas", "Vídeos", "Deportes", "Configuración" };

	@Test
	public void start() {
		ETVMainActivity main = ETVHost.launch();
		for (int i = 0; i < TABS.length; i++) {
			Activity tab = ETVHost.tab(main, i);
			System.out.println("== " + TABS[i]);
			for (String text : ETVHost.texts(tab.getWindow().getDecorView()))
				System.out.println(text);
		}
	}
}
