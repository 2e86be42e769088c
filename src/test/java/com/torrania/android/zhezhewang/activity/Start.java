/*
 * Launches the app twice through one AppDriver, the second launch seeing what the first left
 * behind. After each launch it settles, then prints the activity's class name, the texts under its
 * decor view and where its picture went.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the stand-in server, then the launcher as a phone starts it, twice:
 * a first run and the next one. Prints what the following screen shows and saves a picture of it.
 * Left out of the test run; run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		AppDriver driver = new AppDriver();
		try {
			show(driver.launch(), "start-first-run");
			show(driver.launch(), "start-next-run");
		} finally {
			// The finally block stops the driver even when a launch or show throws.
			driver.stop();
		}
	}

	private static void show(Activity a, String name) throws Exception {
		AppDriver.settle(2000);
		System.out.println("== " + name + ": " + a.getClass().getSimpleName());
		System.out.println(AppDriver.texts(a.getWindow().getDecorView()));
		System.out.println("picture: " + AppDriver.png(a, name));
	}
}
