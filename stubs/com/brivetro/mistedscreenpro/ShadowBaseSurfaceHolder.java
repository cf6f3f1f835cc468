/*
 * Host stand-in, not part of the wallpaper: Android hands a wallpaper engine its surface when it
 * attaches the engine, and Robolectric does not, so lockCanvas() would give null and nothing would
 * ever be drawn. This Robolectric shadow of the engine's surface holder hands out a Canvas over a
 * screen bitmap the size of the display and counts each frame that is posted.
 */
package com.brivetro.mistedscreenpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowBaseSurfaceHolder
{
	Bitmap screen;
	int frames;

	@Implementation
	protected Canvas lockCanvas()
	{
		if(screen==null)
		{
			DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
			screen = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		}
		return new Canvas(screen);
	}

	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas)
	{
		// Only counts the frame and ignores the canvas, unlike Android, which unlocks the surface
		// and queues what was drawn for display.
		frames++;
	}
}
