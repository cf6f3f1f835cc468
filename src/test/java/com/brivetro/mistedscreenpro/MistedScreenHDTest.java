/*
 * Drives the MistedScreenHD wallpaper under Robolectric and checks what reaches the shadowed
 * screen bitmap. start() stores settings, creates the service and engine, sizes the surface and
 * shows it. frames() advances the main looper, touch() and tilt() feed input, and pixel(), count()
 * and colour() read back the result. Every test calls start() first, because the other helpers use
 * the service, engine, surface and sensors it sets. A screen region is recognised by matching
 * pixel (0,0) of the picture drawable it should come from.
 */
package com.brivetro.mistedscreenpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/** Runs the wallpaper as its host would: service and engine under Robolectric, frames on the looper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowBaseSurfaceHolder.class)
public class MistedScreenHDTest
{
	MistedScreenHD service;
	WallpaperService.Engine engine;
	ShadowBaseSurfaceHolder surface;
	SensorManager sensors;
	/**
	 * start() registers this sensor with the SensorManager shadow before the engine is created or
	 * shown, so an accelerometer already exists when the engine looks for one.
	 */
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	/** Stores settings as key, value pairs, then makes the service and shows its engine on a surface. */
	void start(Object... settings)
	{
		// Settings need the service's context, so they are written after it exists but before
		// onCreateEngine, which puts them in place when the engine starts.
		service = Robolectric.setupService(MistedScreenHD.class);
		// Arguments must come in key, value pairs; an odd count makes settings[i+1] throw
		// ArrayIndexOutOfBoundsException.
		for(int i=0; i<settings.length; i+=2)
		{
			set((String) settings[i], settings[i+1]);
		}
		sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accelerometer);
		engine = service.onCreateEngine();
		// This is the ShadowBaseSurfaceHolder whose screen bitmap and frame count the assertions
		// read.
		surface = Shadow.extract(engine.getSurfaceHolder());
		DisplayMetrics display = service.getResources().getDisplayMetrics();
		// The engine gets the display size, which is also the size the shadow gives its bitmap, so
		// engine and pixel coordinates agree; the assertions take this size to be 320 by 470.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, display.widthPixels, display.heightPixels);
		engine.onVisibilityChanged(true);
	}

	void set(String key, Object value)
	{
		// Booleans use putBoolean and any other value is cast to String, so another type throws
		// ClassCastException; commit() stores the value before the next step runs.
		SharedPreferences.Editor editor = service.getSharedPreferences(MistedScreenHD.PREFERENCES, Context.MODE_PRIVATE).edit();
		(value instanceof Boolean ? editor.putBoolean(key, (Boolean) value) : editor.putString(key, (String) value)).commit();
	}

	void frames(int count)
	{
		// One frame is counted as 10 ms of looper time, so frames(3) advances 30 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10L*count));
	}

	void touch(int action, float x, float y)
	{
		// This overload of obtain gives pressure 1, which the wipe-width arithmetic below relies
		// on.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void tilt(float x, float y)
	{
		// z stays near gravity while x and y carry the tilt.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, 9.8f}).build());
	}

	int colour(int drawable)
	{
		// Only the top-left pixel is sampled, and the count checks use it as the colour of the
		// whole picture.
		return BitmapFactory.decodeResource(service.getResources(), drawable).getPixel(0, 0);
	}

	int pixel(int x, int y)
	{
		// screen stays null until a frame has locked a canvas, so calling this earlier throws
		// NullPointerException.
		return surface.screen.getPixel(x, y);
	}

	/** How many screen pixels show exactly this colour. */
	int count(int colour)
	{
		// Every pixel is read one by one, which is 150,400 reads on a 320 by 470 screen.
		Bitmap screen = surface.screen;
		int found = 0;
		for(int y=0; y<screen.getHeight(); y++)
			for(int x=0; x<screen.getWidth(); x++)
				if(screen.getPixel(x, y)==colour) found++;
		return found;
	}

	/** True when every channel of a lies within tolerance of b. */
	static boolean near(int a, int b, int tolerance)
	{
		// Alpha is ignored. With tolerance 20, 0xFF808080 is near 0xFF949494 (a difference of 20)
		// but not near 0xFF959595 (a difference of 21).
		return Math.abs(Color.red(a)-Color.red(b))<=tolerance && Math.abs(Color.green(a)-Color.green(b))<=tolerance
				&& Math.abs(Color.blue(a)-Color.blue(b))<=tolerance;
	}

	/** Opens the settings screen, taps the list setting with this title, then an item in its dialog. */
	void choose(String title, int item)
	{
		// setupActivity takes the activity through create, start and resume, so the preference
		// list is built before it is clicked.
		MistedScreenSettings settings = Robolectric.setupActivity(MistedScreenSettings.class);
		shadowOf(settings.getListView()).clickFirstItemContainingText(title);
		// Lets the dialog opened by the click appear; item is a zero-based position, so 3 picks
		// the fourth entry.
		frames(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void startDrawsTheClearPictureScaledToTheScreenWidthEveryTenMs()
	{
		start();
		// Frames posted while starting are set aside so that only the next ten are counted.
		int shown = surface.frames;
		frames(10);
		assertEquals(shown+10, surface.frames);
		// The default set is 10; 720x1280 scaled to 320 wide is 568 high.
		assertEquals(320, service.bm_cache.getWidth());
		assertEquals(568, service.bm_cache.getHeight());
		// More than half of the 320 by 470 screen, that is more than 75,200 pixels, must match the
		// clear picture.
		assertTrue(count(colour(R.drawable.t_10_t)) > 320*470/2);
	}

	@Test
	public void mistFadesInAfterTheDelayForTheInertiaFramesThenHolds()
	{
		start(MistedScreenHD.PREF_NOEFF_TIMER, "0", MistedScreenHD.PREF_DROP_ENABLE, false);
		int clear = colour(R.drawable.t_10_t);
		// With the delay at 0, the clear picture still lasts three frames and the mist first shows
		// on the fourth.
		frames(3);
		assertEquals(clear, pixel(160, 200));
		frames(1);
		assertNotEquals(clear, pixel(160, 200));
		frames(17);
		// A copy is needed because the shadow draws every frame into the same bitmap.
		Bitmap misted = surface.screen.copy(Bitmap.Config.ARGB_8888, false);
		assertTrue(near(colour(R.drawable.t_10_b_1), pixel(160, 200), 20));
		frames(10);
		assertTrue(misted.sameAs(surface.screen));
	}

	@Test
	public void fingerWipesItsPathWhichMistsOverAgainAfterRelease()
	{
		start(MistedScreenHD.PREF_NOEFF_TIMER, "0", MistedScreenHD.PREF_DROP_ENABLE, false);
		int clear = colour(R.drawable.t_10_t);
		frames(30);
		touch(MotionEvent.ACTION_DOWN, 40, 200);
		touch(MotionEvent.ACTION_MOVE, 280, 200);
		frames(30);
		// Default diameter at 160 dpi with full pressure: 35.2 + 9.6 = 44.8 px wide.
		assertEquals(clear, pixel(160, 200));
		assertEquals(clear, pixel(160, 214));
		assertEquals(pixel(160, 300), pixel(160, 230));
		touch(MotionEvent.ACTION_UP, 280, 200);
		frames(25);
		assertTrue(near(colour(R.drawable.t_10_b_1), pixel(160, 200), 20));
	}

	@Test
	public void dropsCopyTheirPictureDownAndRestartAtTheTop()
	{
		start(MistedScreenHD.PREF_MIST_ENABLE, false);
		float lowest = 0;
		for(int i=0; i<200; i++)
		{
			frames(1);
			// Tracks the deepest start of any of the three drops over 200 frames, which is 2 s.
			lowest = Math.max(lowest, Math.max(service.y_midle_begin_1, Math.max(service.y_midle_begin_2, service.y_midle_begin_3)));
		}
		// Staying within 90 px of the bottom is taken as proof that the drops were sent back up.
		assertTrue(lowest < service.height_screen + 90);
		assertTrue(count(colour(R.drawable.t_10_m)) > 0);
	}

	@Test
	public void tiltBlendsTheMistAndHidesTheDrops()
	{
		start(MistedScreenHD.PREF_NOEFF_TIMER, "0");
		int drop = colour(R.drawable.t_10_m);
		frames(30);
		tilt(0.3f, 0);
		frames(1);
		assertTrue(count(drop) > 0);
		// The sideways tilt alone leaves drops on screen; adding 0.7 on y removes every
		// drop-coloured pixel by the next frame.
		tilt(0.3f, 0.7f);
		frames(1);
		assertEquals(0, count(drop));
	}

	@Test
	public void hidingOrTearingDownStopsTheFramesAndTheListeners()
	{
		start();
		engine.onVisibilityChanged(false);
		int shown = surface.frames;
		frames(10);
		assertEquals(shown, surface.frames);
		assertFalse(shadowOf(sensors).hasListener((SensorEventListener) engine));
		engine.onVisibilityChanged(true);
		frames(10);
		// The count rises by 11, one more than frames(10) alone gives, because showing the engine
		// again also adds a frame.
		assertEquals(shown+11, surface.frames);
		assertTrue(shadowOf(sensors).hasListener((SensorEventListener) engine));

		// Once the surface is gone no frames are posted, although the engine is still visible.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		shown = surface.frames;
		frames(10);
		assertEquals(shown, surface.frames);

		engine.onVisibilityChanged(true);
		engine.onDestroy();
		shown = surface.frames;
		frames(10);
		assertEquals(shown, surface.frames);
		set(MistedScreenHD.PREF_DROP_SPEED, "0");
		assertEquals(45.0f, service.midle_range_y_1, 0);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeUsesTheLandscapeSet()
	{
		start();
		// Expects the landscape set's colour on more than 470*293/2 = 68,855 pixels.
		assertTrue(count(colour(R.drawable.p_10_t)) > 470*293/2);
	}

	@Test
	public void withTouchDisabledAPressOnlyFreezesThePicture()
	{
		start(MistedScreenHD.PREF_TOUCH_ENABLE, false, MistedScreenHD.PREF_NOEFF_TIMER, "0");
		frames(30);
		touch(MotionEvent.ACTION_DOWN, 40, 200);
		touch(MotionEvent.ACTION_MOVE, 280, 200);
		frames(1);
		// With touch off, the frame stays identical for as long as the press lasts and changes
		// within one frame after release.
		Bitmap pressed = surface.screen.copy(Bitmap.Config.ARGB_8888, false);
		frames(20);
		assertTrue(pressed.sameAs(surface.screen));
		touch(MotionEvent.ACTION_UP, 280, 200);
		frames(1);
		assertFalse(pressed.sameAs(surface.screen));
	}

	@Test
	public void withMistAndDropsDisabledTheClearPictureStays()
	{
		start(MistedScreenHD.PREF_MIST_ENABLE, false, MistedScreenHD.PREF_DROP_ENABLE, false, MistedScreenHD.PREF_NOEFF_TIMER, "0");
		frames(50);
		// All 150,400 pixels keep the clear colour after 50 frames.
		assertEquals(320*470, count(colour(R.drawable.t_10_t)));
	}

	@Test
	public void aPictureIndexPastThirteenFallsToSetFifteen()
	{
		// The test expects any index above 13 to show set 15.
		start(MistedScreenHD.PREF_PICK_IMAGE, "20");
		assertTrue(count(colour(R.drawable.t_15_t)) > 320*470/2);
	}

	@Test
	public void pickingAPictureInTheSettingsShowsItsSetOnTheNextFrame()
	{
		start();
		choose("Picture", 3);
		frames(1);
		assertTrue(count(colour(R.drawable.t_4_t)) > 320*470/2);
	}

	@Test
	public void otherSettingsReachTheEngineWithoutAReload()
	{
		start();
		// assertSame proves that the picture bitmap was not reloaded when only the speed changed.
		Bitmap picture = service.bm_top_pic;
		choose("Drop speed", 0);
		frames(1);
		assertEquals(15.0f, service.midle_range_y_1, 0);
		assertSame(picture, service.bm_top_pic);
	}
}
