package com.bradelia.backgammonii;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import com.bradelia.backgammonii.stubs.ShadowDisplaySurface;

/**
 * Starts the app under Robolectric, the host's part only: builds the activity, gives its view an
 * 800x480 surface through the display stand-in, lets the engine run until the front menu shows,
 * saves the screen to target/screen.png and destroys the surface.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		BackgammonII app = Robolectric.buildActivity(BackgammonII.class).setup().get();
		BackgammonView view = app.findViewById(R.id.backgammonView);
		ShadowDisplaySurface surface = Shadow.extract(view);
		surface.createSurface(800, 480);
		// The view must have a sized surface first; createSurface runs the holder's created and
		// changed callbacks on this thread.
		surface.awaitFrames(10);
		// Each wait throws if no frame is posted within 10 s, but the loop has no cap while frames
		// keep coming.
		while (view.getCurrentDisplayType() != BackgammonView.EDisplayTypeFrontMenu)
		{
			surface.awaitFrames(1);
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			surface.screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Runs the holder's surfaceDestroyed callbacks.
		surface.destroySurface();
	}
}
