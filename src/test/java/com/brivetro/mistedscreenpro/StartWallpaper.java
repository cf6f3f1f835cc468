/*
 * A single Robolectric test stands in for the wallpaper host and asserts nothing; it leaves an
 * image for a person to inspect. The engine runs for one second, about 100 frames at 10 ms. A
 * swipe follows, and after 50 ms more the screen is written out.
 */
package com.brivetro.mistedscreenpro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays the host's part once. It creates the wallpaper service, gives its engine a
 * surface, shows it, lets frames run, swipes one finger across and saves what the screen shows in
 * target/wallpaper.png. Run it with: mvn -B test -Dtest=StartWallpaper
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowBaseSurfaceHolder.class)
public class StartWallpaper
{
	@Test
	public void start() throws Exception
	{
		WallpaperService.Engine engine = Robolectric.setupService(MistedScreenHD.class).onCreateEngine();
		// This 320 by 470 sizes only the engine; the shadow sizes its bitmap from the display
		// metrics, so the two agree only on a 320 by 470 display.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 320, 470);
		engine.onVisibilityChanged(true);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idleFor(Duration.ofSeconds(1));

		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 150, 0));
		// Steps of 20 px from x 30 to 290, with y = 150 + x/4 in integer division, end at (290,
		// 222); 10 ms of frames run after each step.
		for(int x=30; x<=290; x+=20)
		{
			engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 150 + x/4, 0));
			looper.idleFor(Duration.ofMillis(10));
		}
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 290, 222, 0));
		looper.idleFor(Duration.ofMillis(50));

		// The target directory must already exist, as it does in a Maven build, or
		// FileOutputStream throws FileNotFoundException; the PNG quality argument has no effect
		// because PNG is lossless.
		try(FileOutputStream out = new FileOutputStream("target/wallpaper.png"))
		{
			((ShadowBaseSurfaceHolder) Shadow.extract(engine.getSurfaceHolder())).screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
