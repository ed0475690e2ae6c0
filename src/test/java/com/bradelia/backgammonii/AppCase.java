package com.bradelia.backgammonii;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on a fresh surface before each test and destroys the surface after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase
{
	protected AppDriver iApp;

	@Before
	public void startApp() throws Exception
	{
		iApp = new AppDriver();
	}

	@After
	public void stopApp()
	{
		// Runs even when the test fails, so every test's surface is destroyed.
		iApp.close();
	}
}
