/*
 * Stand-in for the device's display surface, for running the app under Robolectric.
 * Robolectric's SurfaceView holder gives no canvas; this shadow's holder gives a Canvas on a Bitmap,
 * paces frames like a display's refresh, keeps the last posted frame, and calls the holder callbacks
 * to create, size and destroy the surface. It is not part of the app.
 */
package com.bradelia.backgammonii.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView
{
	private static final long KFrameMillis = 16;

	private final DisplayHolder iHolder = new DisplayHolder();

	@Implementation
	protected SurfaceHolder getHolder()
	{
		return iHolder;
	}

	/** Creates a surface of aWidth x aHeight, on the caller's thread, as the system does on the UI thread. */
	public void createSurface(int aWidth, int aHeight)
	{
		iHolder.iFrame = new Rect(0, 0, aWidth, aHeight);
		iHolder.iBitmap = Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback c : iHolder.iCallbacks) c.surfaceCreated(iHolder);
		for (SurfaceHolder.Callback c : iHolder.iCallbacks) c.surfaceChanged(iHolder, 1, aWidth, aHeight);
	}

	public void destroySurface()
	{
		for (SurfaceHolder.Callback c : iHolder.iCallbacks) c.surfaceDestroyed(iHolder);
	}

	/** Waits until aCount more frames have been posted; fails if the drawing thread died. */
	public void awaitFrames(int aCount) throws InterruptedException
	{
		synchronized (iHolder)
		{
			long target = iHolder.iPosted + aCount;
			long end = System.currentTimeMillis() + 10000;
			while (iHolder.iPosted < target && iHolder.iFailure == null && System.currentTimeMillis() < end)
			{
				iHolder.wait(100);
			}
			if (iHolder.iFailure != null) throw new AssertionError("drawing thread failed", iHolder.iFailure);
			if (iHolder.iPosted < target) throw new AssertionError("no frames posted");
		}
	}

	/** A copy of the last posted frame. */
	public Bitmap screen()
	{
		synchronized (iHolder)
		{
			return iHolder.iBitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	static class DisplayHolder implements SurfaceHolder
	{
		final Set<Callback> iCallbacks = new CopyOnWriteArraySet<Callback>();
		Rect iFrame = new Rect();
		Bitmap iBitmap;
		long iPosted;
		long iLastPost;
		Throwable iFailure;

		public void addCallback(Callback aCallback) { iCallbacks.add(aCallback); }
		public void removeCallback(Callback aCallback) { iCallbacks.remove(aCallback); }
		public boolean isCreating() { return false; }
		public void setType(int aType) { }
		public void setFixedSize(int aWidth, int aHeight) { }
		public void setSizeFromLayout() { }
		public void setFormat(int aFormat) { }
		public void setKeepScreenOn(boolean aScreenOn) { }
		public Canvas lockCanvas() { return lockCanvas(null); }
		public Rect getSurfaceFrame() { return iFrame; }
		/**
		 * getSurface gives null here, where a real holder gives its Surface.
		 */
		public Surface getSurface() { return null; }

		public Canvas lockCanvas(Rect aDirty)
		{
			Thread.currentThread().setUncaughtExceptionHandler((t, e) -> {
				synchronized (this) { iFailure = e; notifyAll(); }
				e.printStackTrace();
			});
			// A display posts a frame per refresh; without this the drawing loop would spin.
			long wait = iLastPost + KFrameMillis - System.currentTimeMillis();
			if (wait > 0)
			{
				try { Thread.sleep(wait); } catch (InterruptedException e) { }
			}
			// The dirty rectangle is ignored and a canvas is given even after destroySurface,
			// where a real holder gives null without a surface.
			return new Canvas(iBitmap);
		}

		public synchronized void unlockCanvasAndPost(Canvas aCanvas)
		{
			iLastPost = System.currentTimeMillis();
			iPosted++;
			notifyAll();
		}
	}
}
