/*
 * Renders a live wallpaper by compositing three pictures from one chosen image set into an
 * off-screen bitmap and copying that bitmap to the surface, re-posting itself 10 ms after each
 * frame while visible. The cache starts as the top picture. While mist is enabled, phone movement,
 * or the first frames after init or after lifting a finger, draw the background picture over it at
 * low alpha so it gradually turns into the background. A finger drag and three falling trails draw
 * black strokes into a scratch bitmap, mask the top or middle picture to those strokes with
 * SRC_IN, and copy the masked area back into the cache. Preferences are read into fields; a change
 * of image set or background effect sets a flag so the next frame reloads the bitmaps, while other
 * settings take effect at once.
 */
package com.brivetro.mistedscreenpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Random;

/**
 * All drawing state lives in fields of the service, not of the engine, so every engine created by
 * onCreateEngine reads and writes the same bitmaps, canvases, flags and counters.
 */
public class MistedScreenHD extends WallpaperService 
{

    /**
     * Obtained in the engine constructor; the listener is registered when the wallpaper becomes
     * visible and unregistered when it is hidden.
     */
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
	/**
	 * Latest accelerometer readings. onSensorChanged only stores them; onMove reads them once per
	 * frame.
	 */
	private float xAxis;
	private float yAxis;
	private float zAxis;
	/**
	 * Readings from the previous onMove call, used to compute the per-frame change.
	 */
	private float xAxis_pre;
	private float yAxis_pre;
	private float zAxis_pre;
	
	//______________________для фона:__________________    
		Bitmap [] bm_back;//объект загруженного изображения 
	
		int seq_num_bm_back=1;
		int back_anim_seq_num=1;
	//для действий после получения инф об изменении положения.
		int cache_move_get_seq=1;
		int seq_num_direction=1;
		/**
		 * Threshold on the per-frame accelerometer change that counts as movement in onMove.
		 * onPreferenceInit replaces the initial value with values_sensor[1].
		 */
		float move_sensetive=0.18f;		
		
		int anim_iter=5;
		int anim_count=1;									 
		/**
		 * Cleared while a finger is down and set again on ACTION_UP; onAnim only draws the
		 * background while this and pref_mist_enable are both true.
		 */
		boolean back_run_flag=true;
		/**
		 * Frame countdown decremented by onAnim; while it is above zero the background is drawn
		 * even without movement. It is reset to 19 by onEngineInit and by a touch release.
		 */
		int back_anim_inertion=0;
		/**
		 * Number of onAnim calls to skip before fading starts. It is loaded from
		 * values_noeff_timer on init and on touch release, and it is counted in frames, not
		 * milliseconds.
		 */
		int back_anim_no_iter_aftertouch=0;
		
//______для колец - 1 больше, 2 и 3 одинаковые______
		
		float x_midle_begin_1=0;
		float y_midle_begin_1=0;
		float x_midle_end_1=0;
		float y_midle_end_1=0;
		
		/**
		 * Current segment of trail 2, advanced the same way as trail 1.
		 */
		float x_midle_begin_2=0;
		float y_midle_begin_2=0;
		float x_midle_end_2=0;
		float y_midle_end_2=0;
		
		/**
		 * Current segment of trail 3, advanced the same way as trail 1.
		 */
		float x_midle_begin_3=0;
		float y_midle_begin_3=0;
		float x_midle_end_3=0;
		float y_midle_end_3=0;
		
		/**
		 * Left edge of each trail's column. It is chosen at random across the canvas width when a
		 * trail is restarted, and all x points of that trail stay within offset to offset plus
		 * midle_range_x.
		 */
		float midle_offset_x_1;
		float midle_offset_x_2;
		float midle_offset_x_3;
		/**
		 * When true, onAnimMidle restarts that trail near the top of the canvas. It is set once
		 * the trail's begin point passes height_screen.
		 */
		boolean midle_init_pos_1=true;
		boolean midle_init_pos_2=true;
		boolean midle_init_pos_3=true;
		/**
		 * When false, the trails are not drawn, but onAnimMidle still advances their positions. It
		 * is cleared while a finger is down and while onAnim detects movement.
		 */
		boolean midle_run_flag=true;
		/**
		 * Horizontal spread and maximum downward step per frame for each trail. onPreferenceInit
		 * replaces these initial values.
		 */
		float midle_range_x_1=21;
		float midle_range_y_1=30;
		float midle_range_x_2=15;
		float midle_range_y_2=50;
		float midle_range_x_3=15;
		float midle_range_y_3=50;
		/**
		 * Stroke width of the trail lines in pixels. It is also used as padding of each trail's
		 * copy rectangle.
		 */
		float midle_radius_drop=30;
		
		/**
		 * Decremented on every onAnimMidle call, and that call does nothing unless the value is
		 * below zero. Starting at 0, it goes negative on the first call, and nothing shown raises
		 * it again.
		 */
		int midle_no_anim_iter=0;
		
//_____для прикосновения__________
		float x_top_begin=0;
		float y_top_begin=0;
		float x_top_end=0;
		float y_top_end=0;
		
		/**
		 * Holds the segment corners and, after onRectTop, the padded dirty rectangle that
		 * onAnimTop masks and copies.
		 */
		float x_top_begin_cache=0;
		float y_top_begin_cache=0;
		float x_top_end_cache=0;
		float y_top_end_cache=0;
		
		float top_width_ratio;
		float top_height_ratio;
		/**
		 * Base touch stroke width in pixels. top_touch_width_press is added on top, scaled by the
		 * square root of the pressure.
		 */
		float top_touch_width;
		float top_touch_width_press;
		/**
		 * Pressure of the last ACTION_MOVE. It is not reset on ACTION_DOWN, so the first frame of
		 * a new touch uses the previous value.
		 */
		float top_press=0;
		float top_stroke_width;
		boolean top_run_flag=false;
		
	//_____прочее______
		boolean orient_portr=true;
		float screen_density;
		/**
		 * Screen density in dpi. All sizes in pixels are (screen_ppi / 2.5) times a factor; at 320
		 * dpi that base is 128, so a factor of 0.55 gives 70.4 px.
		 */
		int screen_ppi;
		
		/**
		 * Defaults only; onEngineInit replaces them with the display size.
		 */
		int width_screen=720;
		int height_screen=1280;
		
		/**
		 * c_cache draws into bm_cache, the composited frame, and c_tm draws into bm_tm_cache, the
		 * scratch mask that onAnimTop and onAnimMidle both use.
		 */
		Canvas c_cache, c_midle, c_top, c_tm;
		Bitmap bm_cache, bm_midle_pic, bm_top_pic, bm_tm_cache;
		
		/**
		 * Width equals the screen width. Height is recomputed in onEngineInit to keep the aspect
		 * ratio of the reference picture size.
		 */
		int width_canvas=720;
		int height_canvas=1280;
		
		/**
		 * Reference picture size used only for its aspect ratio: 720x1280 in portrait and 1280x800
		 * in landscape.
		 */
		float width_pic=720.0f;
		float height_pic=1280.0f;
		
		int inSampleSize=1;
		BitmapFactory.Options option;
		 Paint p_midle_draw_line, p_top_draw_line, p_top_draw_pic, p_anim;
		/**
		 * Alpha out of 255, about 13%, for each background draw. After n draws about 0.867^n of
		 * the earlier cache content remains, so 18 draws leave roughly 7.6%.
		 */
		int alpha_anim=34;
		
	long mist_draw_current, mist_draw_elapsed; 	
		
	//__ДЛЯ ПРЕФЕРВАНСА__
		public static final String PREFERENCES = "com.brivetro.mistedscreenpro";
    	/**
    	 * Set by onSharedPreferenceChanged when the image set or background effect changes.
    	 * drawCanvas then runs onEngineInit before the next frame, and onEngineInit clears it.
    	 */
    	boolean pref_engine_reinit=false;
    	 
    	 public static final String PREF_PICK_IMAGE = "pref_pick_image"; 
    	 /**
    	  * Image set index. Values 0 to 13 load resource sets 1 to 14, and any other value loads
    	  * set 15.
    	  */
    	 int pref_pick_image=2;
    	 /**
    	  * Values applied at the last onEngineInit. The preference listener compares against them
    	  * to decide whether a reload is needed.
    	  */
    	 int pref_pick_image_cache=2;
    	 public static final String PREF_BACKGROUND_EFFECT = "pref_background_effect";
    	 int pref_background_effect=2;
    	 int pref_background_effect_cache=2;
    	 public static final String PREF_BACKGROUND_ANIMATION = "pref_background_animation";
    	 boolean pref_background_animation=true;
    	 public static final String PREF_TOUCH_ENABLE = "pref_touch_enable";
    	 boolean pref_touch_enable=true;
    	 public static final String PREF_MIST_ENABLE = "pref_mist_enable";
    	 boolean pref_mist_enable=true;
    	 public static final String PREF_TOUCH_DIAMETER = "pref_touch_diameter";
    	 int pref_touch_diameter=1;
    	 /**
    	  * Stroke width factors indexed by pref_touch_diameter. An index outside 0..2 throws
    	  * ArrayIndexOutOfBoundsException in onPreferenceInit.
    	  */
    	 float [] values_touch_diameter;
    	 public static final String PREF_DROP_ENABLE = "pref_drop_enable";
    	 boolean pref_drop_enable=true;
    	 public static final String PREF_DROP_DIAMETER = "pref_drop_diameter";
    	 int pref_drop_diameter=2;
    	 float [] values_drop_diameter;
    	 public static final String PREF_DROP_SPEED = "pref_drop_speed";
    	 int pref_drop_speed=2;
    	 float [] values_drop_speed_1, values_drop_speed_2;
    	 float [] values_drop_dispersion_1, values_drop_dispersion_2;
    	 public static final String PREF_NOEFF_TIMER = "pref_noeff_timer";
    	 int pref_noeff_timer=1;
    	 /**
    	  * Delay before fading resumes, in frames, indexed by pref_noeff_timer (0..4).
    	  */
    	 int [] values_noeff_timer;
    	 public static final String PREF_SENSOR = "pref_sensor";
    	 int pref_sensor=1;
    	 float [] values_sensor;
    	 public static final String PREF_RATEIT = "pref_rateit";
    	 
	/**
	 * Engine that drives the frame loop through a Handler, reacts to touch, sensor and visibility
	 * events, and reloads preferences whenever the preferences file changes.
	 */
	private class MistedScreenEngine extends Engine 
	implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener
	{	
		/**
		 * Only while true does draw post the next frame, so clearing it stops the loop after the
		 * current frame.
		 */
		private boolean mVisible = false; 
		private final Handler mHandler = new Handler(); 
		/**
		 * Posted by draw; each run renders one frame, and draw then re-posts it.
		 */
		private final Runnable mUpdateDisplay = new Runnable() { 
			public void run() { 
				draw(); 
			} 
		};
		private SharedPreferences pref = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		
		/**
		 * Registers the preference listener, gets the accelerometer, and computes initial sizes
		 * from density. onPreferenceInit later overwrites the touch width, drop width and trail
		 * ranges.
		 */
		MistedScreenEngine() { 
			super(); 
	
			pref.registerOnSharedPreferenceChangeListener(this);
			
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			screen_ppi = dm.densityDpi;
			
 //______для колец - 1 больше, 2 и 3 одинаковые______
		
			midle_range_x_1 = (screen_ppi/2.5f)*0.29f;
			midle_range_y_1 = 30;
			midle_range_x_2 = (screen_ppi/2.5f)*0.4f;
			midle_range_y_2 = 65;
			midle_radius_drop = (screen_ppi/2.5f)*0.29f;
			
			top_touch_width = (screen_ppi/2.5f)*0.55f;
			top_touch_width_press = (screen_ppi/2.5f)*0.15f;
			
			// Lookup tables indexed by preference values, each holding three entries
			// (values_noeff_timer holds five).
			values_touch_diameter=new float[3];
			values_touch_diameter[0]=0.55f;
			values_touch_diameter[1]=0.85f;
			values_touch_diameter[2]=1.2f;
			
			values_drop_diameter=new float[3];
			values_drop_diameter[0]=0.2f;
			values_drop_diameter[1]=0.29f;
			values_drop_diameter[2]=0.40f;
    	    
			// Maximum downward step per frame for trail 1 (first array) and for trails 2 and 3
			// (second array), indexed by pref_drop_speed.
			values_drop_speed_1= new float[3];
			values_drop_speed_2= new float[3];
			values_drop_speed_1[0]=15.0f;
			values_drop_speed_1[1]=30.0f;
			values_drop_speed_1[2]=45.0f;
			values_drop_speed_2[0]=30.0f;
			values_drop_speed_2[1]=65.0f;
			values_drop_speed_2[2]=90.0f;
			
			// Horizontal spread per trail in pixels. onPreferenceInit indexes it by
			// pref_drop_speed as well.
			values_drop_dispersion_1=new float[3];
			values_drop_dispersion_2=new float[3];
			values_drop_dispersion_1[0]=(screen_ppi/2.5f)*0.15f;
			values_drop_dispersion_1[1]=(screen_ppi/2.5f)*0.16f;
			values_drop_dispersion_1[2]=(screen_ppi/2.5f)*0.17f;
			values_drop_dispersion_2[0]=(screen_ppi/2.5f)*0.15f;
			values_drop_dispersion_2[1]=(screen_ppi/2.5f)*0.16f;
			values_drop_dispersion_2[2]=(screen_ppi/2.5f)*0.17f;
			
    	    values_noeff_timer= new int[5];
			values_noeff_timer[0]=5;
			values_noeff_timer[1]=20;
			values_noeff_timer[2]=60;
			values_noeff_timer[3]=120;
			values_noeff_timer[4]=400;
			
			values_sensor= new float[3];
    	    values_sensor[0]=0.18f;
    	    values_sensor[1]=0.32f;
    	    values_sensor[2]=0.6f;
			
			bm_back = new Bitmap[4];
			
			c_cache = new Canvas();
			c_tm = new Canvas();
			// Bitmap filtering plus alpha_anim makes each background draw only partly cover the
			// cache.
			p_anim = new Paint(Paint.FILTER_BITMAP_FLAG);
			p_anim.setAntiAlias(true); 
			p_anim.setAlpha(alpha_anim);			
			
			// Black only supplies coverage: the strokes become a mask, and the blur gives them
			// soft edges once SRC_IN keeps picture pixels in proportion to the mask alpha.
			p_midle_draw_line = new Paint();
			p_midle_draw_line.setColor(Color.BLACK);
			p_midle_draw_line.setStrokeCap(Paint.Cap.ROUND);
			p_midle_draw_line.setStrokeJoin(Paint.Join.MITER);
			p_midle_draw_line.setMaskFilter(new BlurMaskFilter(1.5f, BlurMaskFilter.Blur.NORMAL));
			p_midle_draw_line.setStrokeWidth(midle_radius_drop); 
			
			p_top_draw_line = new Paint();
			p_top_draw_pic = new Paint();
			p_top_draw_line.setColor(Color.BLACK);
			p_top_draw_line.setStrokeCap(Paint.Cap.ROUND); 
			p_top_draw_line.setMaskFilter(new BlurMaskFilter(3.5f, BlurMaskFilter.Blur.NORMAL)); 
			// SRC_IN keeps the drawn picture only where the mask already has alpha, scaled by that
			// alpha, and leaves nothing elsewhere.
			p_top_draw_pic.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			
			mist_draw_current=System.currentTimeMillis();
		} 
		  
		private void onEngineInit()
		{
			// Rebuilds every bitmap for the current display size and preferences. It is called
			// from onSurfaceChanged, and from drawCanvas when pref_engine_reinit is set.
			Resources res = getResources();
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
			width_screen = display.getWidth();
			height_screen = display.getHeight();
			width_canvas=width_screen;
			height_canvas=height_screen;

			if(width_screen>height_screen)
			{
				width_pic=1280.0f;
				height_pic=800.0f;
				orient_portr=false;
			}
			else
			{
				width_pic=720.0f;
				height_pic=1280.0f;
				orient_portr=true;
			}
			
			// The expression reduces to width_screen / ratio_pic. For a 1080x2400 portrait screen
			// that is 1080 / 0.5625 = 1920 rows, and the bitmaps are drawn from the top-left of
			// the surface.
			float ratio_pic=width_pic/height_pic;
			float ratio_screen=(float)width_screen/height_screen;
			height_canvas=(int)((ratio_screen/ratio_pic)*height_screen);
			
			// Recycles the bitmaps from the previous init before decoding new ones, so two full
			// sets are not held at once.
			if(bm_cache!=null)
			{
				bm_cache.recycle(); 
				bm_cache=null;
				System.gc();
			}
			
			if(bm_tm_cache!=null)
			{
				bm_tm_cache.recycle(); 
				bm_tm_cache=null;
				System.gc();
			}
			
			if(bm_back[2]!=null)
			{
				bm_back[2].recycle(); 
				bm_back[2]=null;
				System.gc();
			}
			
			if(bm_midle_pic!=null)
			{
				bm_midle_pic.recycle(); 
				bm_midle_pic=null;
				System.gc();
			}
			
			if(bm_top_pic!=null)
			{
				bm_top_pic.recycle(); 
				bm_top_pic=null;
			}
			System.gc();
			
			// Preferences are read first because they select the resources; the caches record the
			// applied values for the listener to compare.
			onPreferenceInit();
			pref_pick_image_cache=pref_pick_image;
			pref_background_effect_cache=pref_background_effect;
			
			// Image set index n loads the resources numbered n+1, with a portrait or landscape
			// prefix. A background effect of 0 picks the "_b_1" background and any other value
			// picks "_b". Each branch loads a background, a middle picture and a top picture.
			if(pref_pick_image==0)
			{
				if(orient_portr)
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_1_b_1);
					}
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_1_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.t_1_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.t_1_t);
				}
				else
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_1_b_1);
					} 
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_1_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.p_1_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.p_1_t);
				}
			} 
			else if(pref_pick_image==1)
			{
				if(orient_portr)
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_2_b_1);
					}
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_2_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.t_2_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.t_2_t);
				}
				else
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_2_b_1);
					} 
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_2_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.p_2_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.p_2_t);
				}
			} 
			else if(pref_pick_image==2)
			{
				if(orient_portr)
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_3_b_1);
					}
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_3_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.t_3_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.t_3_t);
				}
				else
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_3_b_1);
					} 
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_3_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.p_3_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.p_3_t);
				}
			} 
			else if(pref_pick_image==3)
			{
				if(orient_portr)
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_4_b_1);
					}
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_4_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.t_4_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.t_4_t);
				}
				else
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_4_b_1);
					} 
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_4_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.p_4_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.p_4_t);
				}
			} 
			else if(pref_pick_image==4)
			{
				if(orient_portr)
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_5_b_1);
					}
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_5_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.t_5_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.t_5_t);
				}
				else
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_5_b_1);
					} 
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_5_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.p_5_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.p_5_t);
				}
			} 
			else if(pref_pick_image==5)
			{
				if(orient_portr)
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_6_b_1);
					}
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_6_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.t_6_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.t_6_t);
				}
				else
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_6_b_1);
					} 
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_6_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.p_6_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.p_6_t);
				}
			} 
			else if(pref_pick_image==6)
			{
				if(orient_portr)
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_7_b_1);
					}
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_7_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.t_7_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.t_7_t);
				}
				else
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_7_b_1);
					} 
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_7_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.p_7_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.p_7_t);
				}
			} 
			else if(pref_pick_image==7)
			{
				if(orient_portr)
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_8_b_1);
					}
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_8_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.t_8_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.t_8_t);
				}
				else
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_8_b_1);
					} 
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_8_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.p_8_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.p_8_t);
				}
			} 
			else if(pref_pick_image==8)
			{
				if(orient_portr)
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_9_b_1);
					}
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_9_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.t_9_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.t_9_t);
				}
				else
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_9_b_1);
					} 
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_9_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.p_9_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.p_9_t);
				}
			} 
			else if(pref_pick_image==9)
			{
				if(orient_portr)
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_10_b_1);
					}
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_10_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.t_10_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.t_10_t);
				}
				else
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_10_b_1);
					} 
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_10_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.p_10_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.p_10_t);
				}
			}
			else if(pref_pick_image==10)
			{
				if(orient_portr)
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_11_b_1);
					}
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_11_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.t_11_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.t_11_t);
				}
				else
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_11_b_1);
					} 
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_11_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.p_11_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.p_11_t);
				}
			}
			else if(pref_pick_image==11)
			{
				if(orient_portr)
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_12_b_1);
					}
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_12_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.t_12_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.t_12_t);
				}
				else
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_12_b_1);
					} 
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_12_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.p_12_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.p_12_t);
				}
			}
			else if(pref_pick_image==12)
			{
				if(orient_portr)
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_13_b_1);
					}
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_13_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.t_13_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.t_13_t);
				}
				else
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_13_b_1);
					} 
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_13_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.p_13_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.p_13_t);
				}
			}
			else if(pref_pick_image==13)
			{
				if(orient_portr)
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_14_b_1);
					}
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_14_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.t_14_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.t_14_t);
				}
				else
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_14_b_1);
					} 
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_14_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.p_14_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.p_14_t);
				}
			}
			else
			{
				if(orient_portr)
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_15_b_1);
					}
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.t_15_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.t_15_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.t_15_t);
				}
				else
				{
					if(pref_background_effect==0)
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_15_b_1);
					} 
					else
					{
						bm_back[2] = BitmapFactory.decodeResource(res,R.drawable.p_15_b);
					}
					bm_midle_pic = BitmapFactory.decodeResource(res,R.drawable.p_15_m);
					bm_top_pic = BitmapFactory.decodeResource(res,R.drawable.p_15_t);
				}
			}
			
			// Each picture is scaled to exactly the canvas size so that source and destination
			// rectangles can use the same coordinates in every later draw.
			bm_back[2] = Bitmap.createScaledBitmap(bm_back[2], width_canvas, height_canvas, true);
			System.gc();
			bm_midle_pic = Bitmap.createScaledBitmap(bm_midle_pic, width_canvas, height_canvas, true);
			System.gc();
			bm_top_pic = Bitmap.createScaledBitmap(bm_top_pic, width_canvas, height_canvas, true);
			System.gc();
			
			// The cache and mask share the canvas size, so a rectangle taken from the mask maps
			// 1:1 onto the cache.
			bm_cache = Bitmap.createBitmap(width_canvas, height_canvas, Bitmap.Config.ARGB_8888); 
			bm_tm_cache = Bitmap.createBitmap(width_canvas, height_canvas, Bitmap.Config.ARGB_8888);  
			bm_tm_cache.eraseColor(Color.TRANSPARENT);
			
			if(c_cache!=null)
			{
				c_cache=null;
			}
			System.gc();
			if(c_tm!=null)
			{
				c_tm=null;
			}
			System.gc();
			c_cache = new Canvas();
			c_tm = new Canvas();
			
			c_cache.setBitmap(bm_cache);
			// The frame starts as the full top picture, and background draws then cover it
			// gradually.
			c_cache.drawBitmap(bm_top_pic, new Matrix(), null); 
			c_tm.setBitmap(bm_tm_cache);
			
			// Starts the fade after init: onAnim first waits out the no-effect delay, then draws
			// for 18 frames as the inertia counts 19 down to 1.
			back_anim_inertion=19;
			back_anim_no_iter_aftertouch=values_noeff_timer[pref_noeff_timer];
			
			pref_engine_reinit=false;
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor,
				int acc) {
			
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			 // Only stores the values. Per-frame comparison happens in onMove, so readings that
			 // arrive between two frames are overwritten.
			 xAxis = event.values[0];
			 yAxis = event.values[1];
			 zAxis = event.values[2];
			
		}

		@Override 
		public void onVisibilityChanged(boolean visible) {
			
			// Showing draws at once to start the frame loop; hiding removes the pending frame and
			// stops sensor updates.
			mVisible = visible; 
			if (visible) { 
				draw();
				System.gc();
				
				mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
				
			} 
			else
			{ 
				mHandler.removeCallbacks(mUpdateDisplay); 
				System.gc();
				
				mSensorManager.unregisterListener(this);
			} 
		} 
		
		@Override 
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) { 
			// Size or orientation may have changed, so every bitmap is rebuilt before drawing.
			super.onSurfaceChanged(holder, format, width, height); 
			
			onEngineInit();
			
			draw(); 
		}

		@Override 
		public void onSurfaceDestroyed(SurfaceHolder holder) { 
			super.onSurfaceDestroyed(holder); 
			// Stops the loop because the surface can no longer be locked.
			mVisible = false;
			mHandler.removeCallbacks(mUpdateDisplay);
		}
		
		@Override 
		public void onDestroy() { 
			super.onDestroy(); 
			mVisible = false; 
			mHandler.removeCallbacks(mUpdateDisplay); 
			// Unregisters from the same preferences object it registered with in the constructor.
			pref.unregisterOnSharedPreferenceChangeListener(this); 
		}

		private void draw() { 
			final SurfaceHolder holder = getSurfaceHolder(); 
			Canvas c = null; 
			try { 
				// lockCanvas can return null, for example while the surface is not ready. In that
				// case the frame is skipped but the next one is still scheduled.
				c = holder.lockCanvas(); 
				if (c != null) { 
					drawCanvas(c); 
				} 
			} 
			finally
			{ 
				if (c != null) {
					try                   
					 {                     
						 // An IllegalArgumentException from posting is swallowed, so one failed
						 // post does not end the loop.
						 holder.unlockCanvasAndPost(c);                
					 }                  
					 catch (IllegalArgumentException e)                  
					 {
						 // do nothing...                   
					 }
				}
			} 
			// Draw is entered from visibility changes, surface changes and the runnable. Removing
			// pending posts first keeps only one loop running.
			mHandler.removeCallbacks(mUpdateDisplay); 
			if (mVisible) { 
				mHandler.postDelayed(mUpdateDisplay, 10); 
			} 
		} 

		@Override
		public void onTouchEvent(MotionEvent pEvent) {
			
			if (pEvent.getAction () == android.view.MotionEvent.ACTION_DOWN)
			 {

					// Begin and end start at the same point, so the first frame draws a dot.
					// Background fading and trails pause while the finger is down, even when touch
					// drawing is off.
					x_top_begin=pEvent.getX(0);
					y_top_begin=pEvent.getY(0);
					x_top_end=x_top_begin;
					y_top_end=y_top_begin;
					if(pref_touch_enable)
					{
						top_run_flag=true;
						back_run_flag=false;
						midle_run_flag=false;
					}
					else
					{
						top_run_flag=false;
						back_run_flag=false;
						midle_run_flag=false;
					}
			 } 
			if (pEvent.getAction () == android.view.MotionEvent.ACTION_MOVE)
			 {

					// Only the end point and pressure update here; onAnimTop moves the begin point
					// forward after each drawn segment.
					x_top_end=pEvent.getX(0);
					y_top_end=pEvent.getY(0);
					top_press=pEvent.getPressure(0);
			 } 
			if (pEvent.getAction() == android.view.MotionEvent.ACTION_UP)
			 {

					// With touch drawing on, release restarts the no-effect delay and 18 frames of
					// fading, so the mist returns after a pause.
					if(pref_touch_enable)
					{
						top_run_flag=false;
						back_run_flag=true;
						midle_run_flag=true;
						back_anim_inertion=19;
						back_anim_no_iter_aftertouch=values_noeff_timer[pref_noeff_timer];
					}
					else
					{
						top_run_flag=false;
						back_run_flag=true;
						midle_run_flag=true;
					}
			 }

			super.onTouchEvent(pEvent);
		}
		
		private void onRectTop( float x_1, float y_1, float x_2, float y_2)
		{
			// Pads the segment's bounding box by the stroke width at pressure 1 on each side,
			// which covers round caps and blur for pressures up to 1. With width 70.4 and press
			// extra 19.2, each side grows by 89.6 px.
			x_top_begin_cache=Math.min(x_1, x_2)-(top_touch_width+top_touch_width_press);
			x_top_end_cache=Math.max(x_1, x_2)+(top_touch_width+top_touch_width_press);
			y_top_begin_cache=Math.min(y_1, y_2)-(top_touch_width+top_touch_width_press);
			y_top_end_cache=Math.max(y_1, y_2)+(top_touch_width+top_touch_width_press);
		}
		
		private int onMove()
		{
			// Change since the last call, previous minus current. Whichever of the x and y changes
			// has the larger magnitude decides, with ties going to x.
			float xAxis_delta=xAxis_pre-xAxis;
			float yAxis_delta=yAxis_pre-yAxis;
			
			xAxis_pre=xAxis;
			yAxis_pre=yAxis;
			zAxis_pre=zAxis;

			float max_value;
			
			if((Math.abs(xAxis_delta)>=Math.abs(yAxis_delta)))
			{
				max_value=xAxis_delta;
			}
			else
			{
				max_value=yAxis_delta;
			}
			
			int move=0;
			
			// Returns 1 or -1 when that change passes the threshold in either direction, otherwise
			// 0. For example, x going from 0.5 to 0.1 gives 0.4, and against 0.32 that returns 1.
			if(max_value>move_sensetive)
			{
				move=1;
			}
			else if(max_value<-move_sensetive)
			{
				move=-1;
			}
			
			return move;
		}
		private int getSeqNumBmBack(int move)
		{
			if(move==cache_move_get_seq)
			{
				anim_count=anim_count+1;
			}
			else
			{
				seq_num_direction=-seq_num_direction;
				seq_num_bm_back=seq_num_bm_back+seq_num_direction;
				anim_count=1;
			}
			if(anim_count>anim_iter)
			{
				seq_num_bm_back=seq_num_bm_back+seq_num_direction;
				anim_count=1;
			}
			if(seq_num_bm_back>2)
			{
				seq_num_bm_back=1;
				anim_count=1;
			}
			if(seq_num_bm_back<1)
			{
				seq_num_bm_back=2;
				anim_count=1;
			}
			cache_move_get_seq=move;
			return seq_num_bm_back;
		}
		
		private void onAnim(Canvas c_cache)
		{
			// The no-effect counter only counts down while fading is allowed, so a touch or a
			// disabled mist setting holds the delay.
			if(back_run_flag&pref_mist_enable)
			{
				back_anim_no_iter_aftertouch=back_anim_no_iter_aftertouch-1;
				if(back_anim_no_iter_aftertouch<0)
				{
				
				// Sampling the sensor here also updates the stored previous readings, so movement
				// is measured between frames that reach this point.
				int move=onMove();
				
				back_anim_inertion=back_anim_inertion-1;
				
				// Trails are drawn only while the phone is still.
				if(move==0)
				{
					midle_run_flag=true;
				}
				else
				{
					midle_run_flag=false;
				}
				
				if((move!=0)|(back_anim_inertion>0))// при перетаскивании должно быть активным, как и при инерции
				{
					if(pref_background_animation)
					{
				c_cache.drawBitmap(bm_back[2], new Matrix(), p_anim); 
					}
					else
					{
				c_cache.drawBitmap(bm_back[2], new Matrix(), p_anim); 
					}
				}
				
				}
			}
		}
		
		private void onAnimTop(Canvas c_cache)
		{
			if(top_run_flag)
			{
				// The mask bitmap is shared with onAnimMidle, so it is cleared before this frame's
				// stroke is drawn.
				bm_tm_cache.eraseColor(Color.TRANSPARENT);
				// The square root of the pressure widens the stroke. With width 70.4, extra 19.2
				// and pressure 0.25, the stroke is 70.4 + 19.2 * 0.5 = 80 px.
				top_stroke_width=top_touch_width+top_touch_width_press*(float)Math.pow(top_press, 0.5);
				p_top_draw_line.setStrokeWidth(top_stroke_width);
				// A filled circle at the start plus a round-capped line gives a continuous stroke
				// even for a zero-length segment.
				c_tm.drawCircle(x_top_begin, y_top_begin, top_stroke_width/2, p_top_draw_line);
				c_tm.drawLine(x_top_begin, y_top_begin, x_top_end, y_top_end, p_top_draw_line);
				
				x_top_begin_cache=x_top_begin;
				y_top_begin_cache=y_top_begin;
				x_top_end_cache=x_top_end;
				y_top_end_cache=y_top_end;
				
				// The next frame's segment starts where this one ended, so successive frames join
				// into one path.
				x_top_begin=x_top_end; 
				y_top_begin=y_top_end;
				
				onRectTop( x_top_begin_cache, y_top_begin_cache, x_top_end_cache, y_top_end_cache);
				
				// Keeps the top picture only under the stroke within the dirty rectangle, leaving
				// the rest of that area transparent.
				c_tm.drawBitmap(bm_top_pic, new Rect((int)x_top_begin_cache, (int)y_top_begin_cache, (int)x_top_end_cache, (int)y_top_end_cache),
										  
										  new RectF((int)x_top_begin_cache, (int)y_top_begin_cache, (int)x_top_end_cache, (int)y_top_end_cache), 
										  p_top_draw_pic);
				
				// Default source-over drawing leaves cache pixels unchanged where the mask is
				// transparent, so only the stroke area shows the top picture.
				c_cache.drawBitmap(bm_tm_cache, new Rect((int)x_top_begin_cache, (int)y_top_begin_cache, (int)x_top_end_cache, (int)y_top_end_cache),
																		  
																		  new RectF((int)x_top_begin_cache, (int)y_top_begin_cache, (int)x_top_end_cache, (int)y_top_end_cache), 
																		  null); 
				
			}
		}
		
		private void onAnimMidle(Canvas c_cache)
		{
			midle_no_anim_iter=midle_no_anim_iter-1;
			if(midle_no_anim_iter<0)
				{
			Random r = new Random();
			
			// A restarted trail gets a random column, begins at y = 1, and ends a random distance
			// of up to midle_range_y below the top.
			if(midle_init_pos_1)
			{
				midle_offset_x_1 = width_canvas*r.nextFloat();
				x_midle_begin_1 = midle_offset_x_1 + midle_range_x_1*r.nextFloat();
				y_midle_begin_1 = 1.0f;
				x_midle_end_1 = midle_offset_x_1 + midle_range_x_1*r.nextFloat();
				y_midle_end_1 = midle_range_y_1*r.nextFloat();
				midle_init_pos_1=false;
			}
			
			if(midle_init_pos_2)
			{
				midle_offset_x_2 = width_canvas*r.nextFloat();
				x_midle_begin_2 = midle_offset_x_2 + midle_range_x_2*r.nextFloat();
				y_midle_begin_2 = 1.0f;
				x_midle_end_2 = midle_offset_x_2 + midle_range_x_2*r.nextFloat();
				y_midle_end_2 = midle_range_y_2*r.nextFloat();
				midle_init_pos_2=false;
			}
			
			if(midle_init_pos_3)
			{
				midle_offset_x_3 = width_canvas*r.nextFloat();
				x_midle_begin_3 = midle_offset_x_3 + midle_range_x_3*r.nextFloat();
				y_midle_begin_3 = 1.0f;
				x_midle_end_3 = midle_offset_x_3 + midle_range_x_3*r.nextFloat();
				y_midle_end_3 = midle_range_y_3*r.nextFloat();
				midle_init_pos_3=false;
			}
			
 		if(midle_run_flag)
 		 {
 		
 		 // Clears the shared mask and draws all three segments before masking, so each copy takes
 		 // only trail pixels.
 		 bm_tm_cache.eraseColor(Color.TRANSPARENT);
 		
 		 	p_midle_draw_line.setStrokeWidth(midle_radius_drop);

 		 	c_tm.drawLine(x_midle_begin_1, y_midle_begin_1, x_midle_end_1, y_midle_end_1, p_midle_draw_line);
 		 	c_tm.drawLine(x_midle_begin_2, y_midle_begin_2, x_midle_end_2, y_midle_end_2, p_midle_draw_line);
 		 	c_tm.drawLine(x_midle_begin_3, y_midle_begin_3, x_midle_end_3, y_midle_end_3, p_midle_draw_line);

 		 	// Each rectangle spans the trail's column plus the stroke width on every side,
 		 	// vertically from the begin point to the end point. It contains the segment because x
 		 	// points stay within the column and end y is never above begin y.
 		 	c_tm.drawBitmap(bm_midle_pic, new Rect((int)midle_offset_x_1-(int)midle_radius_drop, (int)y_midle_begin_1-(int)midle_radius_drop, (int)midle_offset_x_1+(int)midle_range_x_1+(int)midle_radius_drop, (int)y_midle_end_1+(int)midle_radius_drop), 
 					  
 					  new RectF((int)midle_offset_x_1-(int)midle_radius_drop, (int)y_midle_begin_1-(int)midle_radius_drop, (int)midle_offset_x_1+(int)midle_range_x_1+(int)midle_radius_drop, (int)y_midle_end_1+(int)midle_radius_drop), 
 					  p_top_draw_pic);
 		 	c_tm.drawBitmap(bm_midle_pic, new Rect((int)midle_offset_x_2-(int)midle_radius_drop, (int)y_midle_begin_2-(int)midle_radius_drop, (int)midle_offset_x_2+(int)midle_range_x_2+(int)midle_radius_drop, (int)y_midle_end_2+(int)midle_radius_drop), 
					  
					  new RectF((int)midle_offset_x_2-(int)midle_radius_drop, (int)y_midle_begin_2-(int)midle_radius_drop, (int)midle_offset_x_2+(int)midle_range_x_2+(int)midle_radius_drop, (int)y_midle_end_2+(int)midle_radius_drop), 
					  p_top_draw_pic);
 		 	c_tm.drawBitmap(bm_midle_pic, new Rect((int)midle_offset_x_3-(int)midle_radius_drop, (int)y_midle_begin_3-(int)midle_radius_drop, (int)midle_offset_x_3+(int)midle_range_x_3+(int)midle_radius_drop, (int)y_midle_end_3+(int)midle_radius_drop), 
					  
					  new RectF((int)midle_offset_x_3-(int)midle_radius_drop, (int)y_midle_begin_3-(int)midle_radius_drop, (int)midle_offset_x_3+(int)midle_range_x_3+(int)midle_radius_drop, (int)y_midle_end_3+(int)midle_radius_drop), 
					  p_top_draw_pic);
 		
 		 // Copies the masked middle picture into the cache over the same rectangles; transparent
 		 // mask pixels leave the cache unchanged.
 		 c_cache.drawBitmap(bm_tm_cache, new Rect((int)midle_offset_x_1-(int)midle_radius_drop, (int)y_midle_begin_1-(int)midle_radius_drop, (int)midle_offset_x_1+(int)midle_range_x_1+(int)midle_radius_drop, (int)y_midle_end_1+
 				(int)midle_radius_drop), 
				  						new RectF((int)midle_offset_x_1-(int)midle_radius_drop, (int)y_midle_begin_1-(int)midle_radius_drop, (int)midle_offset_x_1+(int)midle_range_x_1+(int)midle_radius_drop, (int)y_midle_end_1+
				  								(int)midle_radius_drop), 
				  						null);
 		 c_cache.drawBitmap(bm_tm_cache, new Rect((int)midle_offset_x_2-(int)midle_radius_drop, (int)y_midle_begin_2-(int)midle_radius_drop, (int)midle_offset_x_2+(int)midle_range_x_2+(int)midle_radius_drop, (int)y_midle_end_2+
 				(int)midle_radius_drop), 
				  						new RectF((int)midle_offset_x_2-(int)midle_radius_drop, (int)y_midle_begin_2-(int)midle_radius_drop, (int)midle_offset_x_2+(int)midle_range_x_2+(int)midle_radius_drop, (int)y_midle_end_2+
				  								(int)midle_radius_drop), 
				  						null);
 		 c_cache.drawBitmap(bm_tm_cache, new Rect((int)midle_offset_x_3-(int)midle_radius_drop, (int)y_midle_begin_3-(int)midle_radius_drop, (int)midle_offset_x_3+(int)midle_range_x_3+(int)midle_radius_drop, (int)y_midle_end_3+
 				(int)midle_radius_drop), 
				  						new RectF((int)midle_offset_x_3-(int)midle_radius_drop, (int)y_midle_begin_3-(int)midle_radius_drop, (int)midle_offset_x_3+(int)midle_range_x_3+(int)midle_radius_drop, (int)y_midle_end_3+
				  								(int)midle_radius_drop), 
				  						null);
  }
 				
 		// Advances every trail even when drawing is paused. Each step goes down by range_y times
 		// the product of two random values, which averages a quarter of the range, for example
 		// 16.25 px for a range of 65.
 		x_midle_begin_1=x_midle_end_1;
 		y_midle_begin_1=y_midle_end_1;
 		x_midle_end_1=midle_offset_x_1+midle_range_x_1*r.nextFloat();
		y_midle_end_1=y_midle_begin_1+midle_range_y_1*r.nextFloat()*r.nextFloat();
		
		x_midle_begin_2=x_midle_end_2;
 		y_midle_begin_2=y_midle_end_2;
		x_midle_end_2=midle_offset_x_2+midle_range_x_2*r.nextFloat();
		y_midle_end_2=y_midle_begin_2+midle_range_y_2*r.nextFloat()*r.nextFloat();
		
		x_midle_begin_3=x_midle_end_3;
 		y_midle_begin_3=y_midle_end_3;
		x_midle_end_3=midle_offset_x_3+midle_range_x_3*r.nextFloat();
		y_midle_end_3=y_midle_begin_3+midle_range_y_3*r.nextFloat()*r.nextFloat();
		
		// A trail whose begin point has passed the screen height restarts at the top on the next
		// call.
		if(y_midle_begin_1>height_screen)
		{
			midle_init_pos_1=true;
		}
		if(y_midle_begin_2>height_screen)
		{
			midle_init_pos_2=true;
		}
		if(y_midle_begin_3>height_screen)
		{
			midle_init_pos_3=true;
		}
				}
	}

		private void drawCanvas(Canvas c) {
			
			// Reload happens before any drawing, so this frame uses the new bitmaps.
			if(pref_engine_reinit)
			{
				onEngineInit();
			}
			
			// The order sets the layering: background fade first, then trails, then the touch
			// stroke, so the finger's path shows over this frame's fade.
			onAnim(c_cache);
			
			if(pref_drop_enable)
			{
				onAnimMidle(c_cache);
			}
			
			if(pref_touch_enable)
			{
				onAnimTop(c_cache);
			}
			
			// The cache is copied unscaled from the top-left corner of the surface.
			c.drawBitmap(bm_cache, new Matrix(), null);

		}
		
		//__ДЛЯ ПРЕФЕРВАНСА__
		private void onPreferenceInit()
		{
			// Reads every setting again. List values are stored as strings and parsed as int, so a
			// non-numeric value throws NumberFormatException. Derived sizes are recomputed from
			// the lookup tables, and an out-of-range index throws.
			SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
			pref_pick_image=Integer.parseInt(sharedPreferences.getString(PREF_PICK_IMAGE, "9"));
			pref_background_effect=Integer.parseInt(sharedPreferences.getString(PREF_BACKGROUND_EFFECT, "0"));
			pref_touch_enable=sharedPreferences.getBoolean(PREF_TOUCH_ENABLE, true);
			pref_touch_diameter=Integer.parseInt(sharedPreferences.getString(PREF_TOUCH_DIAMETER, "0"));
			pref_drop_enable=sharedPreferences.getBoolean(PREF_DROP_ENABLE, true);
			pref_drop_diameter=Integer.parseInt(sharedPreferences.getString(PREF_DROP_DIAMETER, "1"));
			pref_drop_speed=Integer.parseInt(sharedPreferences.getString(PREF_DROP_SPEED, "2"));
			pref_noeff_timer=Integer.parseInt(sharedPreferences.getString(PREF_NOEFF_TIMER, "1"));
			pref_mist_enable=sharedPreferences.getBoolean(PREF_MIST_ENABLE, true);
			
			top_touch_width = (screen_ppi/2.5f)*values_touch_diameter[pref_touch_diameter];
			midle_radius_drop = (screen_ppi/2.5f)*values_drop_diameter[pref_drop_diameter];
			// Movement sensitivity is taken from values_sensor[1], 0.32, and no stored preference
			// is read for it.
			move_sensetive=values_sensor[1];
			
			midle_range_y_1=values_drop_speed_1[pref_drop_speed];
			midle_range_y_2=values_drop_speed_2[pref_drop_speed];
			midle_range_y_3=values_drop_speed_2[pref_drop_speed];
			
			                  // Horizontal spread is indexed by pref_drop_speed, the same index
			                  // used for the step lengths.
			                  midle_range_x_1=values_drop_dispersion_1[pref_drop_speed];
			                  midle_range_x_2=values_drop_dispersion_2[pref_drop_speed];
			                  midle_range_x_3=values_drop_dispersion_2[pref_drop_speed];
			                 
		}

		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

			// Runs for any key. Sizes and flags change immediately, but bitmaps are reloaded only
			// when the image set or background effect differs from the last applied value, and
			// that reload is deferred to the next drawCanvas.
			onPreferenceInit();
			
				if(pref_pick_image!=pref_pick_image_cache)
				{
					pref_engine_reinit=true;
				}
				pref_pick_image_cache=pref_pick_image;
				
				if(pref_background_effect!=pref_background_effect_cache)
				{
					pref_engine_reinit=true;
				}
				pref_background_effect_cache=pref_background_effect;
		}
	}

	@Override 
	public Engine onCreateEngine() { 
		// Each call returns a new engine, but engines share the service fields described above.
		return new MistedScreenEngine(); 
	} 
	
}
