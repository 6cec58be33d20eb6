/*
 * Renders an animated OpenGL live wallpaper of plasma bolts around the screen centre, with glowing
 * bolts drawn to each finger. Images are recoloured by hue rotation before they become textures.
 * The engine reads and writes shared preferences and sets fields on the service, which the
 * renderer reads on each frame. Frames come one at a time: each onDrawFrame posts a delayed
 * request for the next, so pausing stops the loop and onResume restarts it. In dance mode the
 * number of bolts drawn follows the microphone amplitude.
 */
package com.bralenia.wallpapers.plasmaDiskFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

//This is the main part of the code.
//it does as the name suggests, creates and draws the wallpaper
public class PlasmaWallpaperService extends GLWallpaperService {

	/**
	 * Hue rotation in degrees passed to loadBitmapWithHue; it is read from the "color" preference
	 * or set by a plasma preset.
	 */
	public int hue = 180;
	/**
	 * Packed ARGB value. onDrawFrame uses only its red, green and blue bytes and always clears
	 * with alpha 1.
	 */
	public int BG_COLOR = 0;

	/**
	 * Bolts drawn from each of the two bolt atlases. The draw loops stop at 8 per atlas, so larger
	 * values draw the same as 8.
	 */
	public int VISIBLE_BOLTS = 8;
	/**
	 * Count saved when a touch drops the bolts to 2, and restored on ACTION_UP.
	 */
	public int oldNumVisibleBolts = 8;

	public static final String SHARED_PREFS_NAME = "PlasmaWallpaperServiceSettings";

	//several global settings
	public static final Random rand = new Random();

	/**
	 * Must be at least 8, because the first draw loop reads bolts 0 to 7 without checking
	 * NUM_BOLTS. Bolts 8 and up are drawn from the second atlas.
	 */
	public static int NUM_BOLTS = 16;
	public static float DECAY_RATE = 1f;
	/**
	 * Delay in milliseconds before the next frame is requested. Preferences give it as 50 minus
	 * "speed", so speed 10 gives 40 ms.
	 */
	public static int WALLPAPER_SPEED = 40;
	public static float TO_DEGREES = (float)(180.0f/Math.PI);
	/**
	 * A frame is drawn while IS_PAUSED is false or IS_PREVIEW is true. onPause only sets the flag
	 * outside preview.
	 */
	public boolean IS_PAUSED = false;
	public boolean IS_PREVIEW = false;
	public boolean PREVIEW_MODE = false;
	public boolean ANIMATE_BACKGROUND = false;

	//dance mode drives the bolts from the sound amplitude
	public boolean DANCE_MODE = true;

	//sensitivity variable for audio
	public int DANCE_MODE_SENSITIVITY = 50;

	/**
	 * Base asset name: "<name>.png" and "<name>_2.png" are loaded for the two bolt atlases.
	 */
	volatile String plasmaAtlasName = "plasmaAtlas11"; 
	
	public volatile SoundMeter soundMeter = new SoundMeter(); 

	 
	public int bgColorValue = 0;

	GL10 glHandle = null;

	/**
	 * Set by the preference listener and by onDestroy in preview. onDrawFrame clears it after it
	 * rebuilds all three textures.
	 */
	boolean settingsUpdated = false;

	/**
	 * Indexed by pointer id, so ids must stay below 50. Coordinates are in the projection's
	 * logical units with y pointing up. Only ids 0 to 9 are drawn.
	 */
	public float[] touchX = new float[50];
	public float[] touchY = new float[50]; 
	public boolean[] touched = new boolean[50];
	/**
	 * Logical size used by glOrthof, recomputed in onSurfaceChanged so the shorter side spans 480
	 * units.
	 */
	public float screenWidth = 320;
	public float screenHeight = 480;

	//true or false -- is finger on the screen 
	public boolean touchDown = false;

	/**
	 * Makes the drop to 2 bolts happen once per gesture; ACTION_UP sets it back to true.
	 */
	public boolean firstTouchDown = true;

	/**
	 * Real surface size in pixels, used to scale touch coordinates into logical units.
	 */
	public int trueScreenHeight;
	
	public int trueScreenWidth;

	/**
	 * Each engine gets a new renderer, but all engines write the same service fields.
	 */
	public Engine onCreateEngine() {
		return new mEngine(this);
	}

	double lastAmplitude,
	amplitude,
	scaledAmplitude,
	beforeLastAmplitude,
	beforeLastAmplitude2,
	beforeLastAmplitude3;
	
	//loads a bitmap from the assets and rotates the hue of its non-transparent pixels
	public Bitmap loadBitmapWithHue(String filename, int adjust)
	{

		// Decodes the asset, rotates the hue of each opaque pixel, then returns a new ARGB_8888
		// bitmap holding the result.
		InputStream iStream = null;

		AssetManager assets = getApplicationContext().getAssets();

		Bitmap tmp = null;
		try
		{

			iStream = assets.open(filename);
			tmp = BitmapFactory.decodeStream(iStream);
		}
		catch (IOException e)
		{
			// A missing or unreadable asset becomes an unchecked exception, so the caller never
			// gets a null bitmap from this path.
			throw new RuntimeException("Couldn't load texture'" + filename
					+ "'", e);
		}
		finally
		{
			// The stream is closed whether or not decoding worked, and any error on close is
			// ignored.
			if (iStream != null)
			{
				try
				{
					iStream.close();
				}
				catch (IOException e)
				{
				}

			}
		}

		int pixelCount;
		int[] array = null;
		int width = tmp.getWidth();
		int height = tmp.getHeight();
		float V = 1;
		float S = 1;
		int green=0,red=0,blue=0;
		pixelCount = width*height;

		// following steps makes a copy of the image pixels into a new variable named array
		array = new int[pixelCount];

		// Copies the pixels as packed ARGB ints in row-major order, so pixel (x, y) sits at
		// y*width+x.
		tmp.getPixels(array,0,width,0,0,width,height);

		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int p = y * width + x;

				int alpha = (array[p] >> 24) & 0xff;

				// Pixels with alpha 0 are not recoloured.
				if (alpha != 0) // Non-transparent pixels
				{
					float pr = Color.red(array[p]);
					float pg = Color.green(array[p]);
					float pb = Color.blue(array[p]);

					// An adjust of 0 is treated as 1 degree.
					if (adjust == 0) {
						adjust = 1;
					}

					// Rotation angle in radians. adjust 180 gives 180 degrees, so U = -1 and W =
					// 0.
					float theta = (float)((360 - adjust) * Math.PI / 180);
					float U = V*S*FloatMath.cos(theta);
					float W = V*S*FloatMath.sin(theta);

					// Rotates hue about the luma axis, keeping the .299/.587/.114 brightness
					// weights. With theta 0, U = 1 and W = 0, which gives r = pr: the identity.
					float r =(float) (
							pr * (.299*V + .701*U + .168*W)
							+ pg * (.587*V - .587*U + .330*W)
							+ pb * (.114*V - .114*U - .497*W)
							);
					float g =(float) (
							pr * (.299*V - .299*U - .328*W)
							+ pg * (.587*V + .413*U + .035*W)
							+ pb * (.114*V - .114*U + .292*W)
							);
					float b = (float) (
							pr * (.299*V - .300*U + 1.25*W)
							+ pg *  (.587*V - .588*U - 1.05*W)
							+ pb *  (.114*V + .886*U - .203*W)
							);


					// Round floats to ints
					red = Math.round(r);
					green = Math.round(g);
					blue = Math.round(b);

					// Sanity checks
					if(red < 0 ){
						// The matrix can overshoot. At adjust 180, r = -.402*pr + 1.174*pg +
						// .228*pb, so pure green 255 gives 299, clamped to 255.
						red = 0;
					}
					if(green < 0 ){
						green = 0;
					}
					if(blue < 0){
						blue = 0;
					}
					if(red > 255){
						red = 255;
					}
					if(green > 255){
						green = 255;
					}
					if(blue > 255){
						blue = 255;
					}
				}

				// The original alpha is kept, so transparent areas of the atlas stay transparent.
				int pixel = Color.argb(alpha, red, green, blue);
				array[p] = pixel;
			}
		}

		// The decoded bitmap is released. setPixels needs a mutable bitmap, and createBitmap
		// supplies one.
		while(!tmp.isRecycled()){
			tmp.recycle();
		}

		tmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 

		tmp.setPixels(array, 0, width, 0, 0, width, height); 

		array = null;

		return tmp;
	}

	/**
	 * Builds the textures and sprite regions on surface creation, then draws one frame per request
	 * and schedules the next through draw_handler.
	 */
	public class PlasmaRenderer implements Renderer { 

		volatile Bitmap plasmaAtlasBitmap = null;
		volatile Bitmap plasmaAtlasBitmap_2 = null;
		volatile Bitmap plasmaAtlasBitmap_3 = null;

		Bolt bolts[];
		volatile Texture plasmaAtlas = null;
		volatile Texture plasmaAtlas_2 = null;
		volatile Texture plasmaAtlas_3 = null;
		volatile TextureRegion plasmaRegions[] = null;
		volatile TextureRegion plasmaRegions_2[] = null;
		volatile TextureRegion plasmaRegions_3[] = null;

		volatile TextureRegion glowRegion1 = null;
		volatile TextureRegion glowRegion2 = null;
		volatile SpriteBatcher batcher = null; 
		float color;
		float colorChange = 0.01f; 
		Vertices clearModel = null;
		public float ratio;
		public int rot;
		private Handler draw_handler = new Handler();

		public float touchBoltAngle;
		public float touchBoltSize;

		GLEngine engine;

		/**
		 * The engine is kept so that draw_run can call requestRender on it.
		 */
		public PlasmaRenderer(Context context, GLEngine engine) {
			this.engine = engine;
		}

		/**
		 * Loads and recolours the three atlases, uploads them, cuts out the regions, creates the
		 * bolts and sets additive blending.
		 */
		public void onSurfaceCreated(final GL10 gl, EGLConfig config) {

			plasmaAtlasBitmap = loadBitmapWithHue(plasmaAtlasName+".png", hue);
			plasmaAtlasBitmap_2 = loadBitmapWithHue(plasmaAtlasName+"_2.png", hue);
			plasmaAtlasBitmap_3 = loadBitmapWithHue("plasmaAtlasCommon.png", hue);

			plasmaRegions = null;
			plasmaRegions_2 = null; 
			plasmaRegions_3 = null; 
			batcher = null;

			plasmaAtlas = new Texture(gl, plasmaAtlasBitmap);
			plasmaAtlas_2 = new Texture(gl, plasmaAtlasBitmap_2);
			plasmaAtlas_3 = new Texture(gl, plasmaAtlasBitmap_3);

			// The bitmaps are recycled right after the textures are built from them, so nothing
			// may use them afterwards.
			plasmaAtlasBitmap.recycle();
			plasmaAtlasBitmap_2.recycle();
			plasmaAtlasBitmap_3.recycle(); 

			plasmaRegions = new TextureRegion[8];
			plasmaRegions_2 = new TextureRegion[8];
			plasmaRegions_3 = new TextureRegion[7];

			// Each bolt atlas is a 4-by-2 grid of 128x256 cells, indexed left to right and then by
			// row, for 8 frames.
			plasmaRegions[0] = new TextureRegion(plasmaAtlas, 0, 0, 128, 256); // texture name, x, y, width, height
			plasmaRegions[1] = new TextureRegion(plasmaAtlas, 128, 0, 128, 256);
			plasmaRegions[2] = new TextureRegion(plasmaAtlas, 256, 0, 128, 256);
			plasmaRegions[3] = new TextureRegion(plasmaAtlas, 384, 0, 128, 256);

			plasmaRegions[4] = new TextureRegion(plasmaAtlas, 0, 256, 128, 256);
			plasmaRegions[5] = new TextureRegion(plasmaAtlas, 128, 256, 128, 256);
			plasmaRegions[6] = new TextureRegion(plasmaAtlas, 256, 256, 128, 256);
			plasmaRegions[7] = new TextureRegion(plasmaAtlas, 384, 256, 128, 256);

			plasmaRegions_2[0] = new TextureRegion(plasmaAtlas_2, 0, 0, 128, 256); // texture name, x, y, width, height
			plasmaRegions_2[1] = new TextureRegion(plasmaAtlas_2, 128, 0, 128, 256);
			plasmaRegions_2[2] = new TextureRegion(plasmaAtlas_2, 256, 0, 128, 256);
			plasmaRegions_2[3] = new TextureRegion(plasmaAtlas_2, 384, 0, 128, 256);

			plasmaRegions_2[4] = new TextureRegion(plasmaAtlas_2, 0, 256, 128, 256);
			plasmaRegions_2[5] = new TextureRegion(plasmaAtlas_2, 128, 256, 128, 256);
			plasmaRegions_2[6] = new TextureRegion(plasmaAtlas_2, 256, 256, 128, 256);
			plasmaRegions_2[7] = new TextureRegion(plasmaAtlas_2, 384, 256, 128, 256);

			// In the common atlas, the left column holds two 128x128 glow images, and the other
			// seven 128x256 cells hold touch bolts.
			glowRegion1 = new TextureRegion(plasmaAtlas_3, 1, 1, 126, 126);
			glowRegion2 = new TextureRegion(plasmaAtlas_3, 0, 128, 128, 128);
			
			plasmaRegions_3[0] = new TextureRegion(plasmaAtlas_3, 128, 0,  128, 256); 
			plasmaRegions_3[1] = new TextureRegion(plasmaAtlas_3, 256, 0,  128, 256); // texture name, x, y, width, height
			plasmaRegions_3[2] = new TextureRegion(plasmaAtlas_3, 384, 0,  128, 256); 

			plasmaRegions_3[3] = new TextureRegion(plasmaAtlas_3, 0,   256,  128, 256); 
			plasmaRegions_3[4] = new TextureRegion(plasmaAtlas_3, 128, 256,  128, 256); 
			plasmaRegions_3[5] = new TextureRegion(plasmaAtlas_3, 256, 256,  128, 256); 
			plasmaRegions_3[6] = new TextureRegion(plasmaAtlas_3, 384, 256,  128, 256); 

			// The glow batch can issue up to 10*3+2 = 32 drawSprite calls, which is within this
			// limit.
			batcher = new SpriteBatcher(gl, 35); // this value can limit the number of sprites that are drawn in one batch

			bolts = new Bolt[NUM_BOLTS];

			for(int i= 0 ; i < NUM_BOLTS; i++){ // create each bolt
				// Bolts start at (160, 240), the centre of a 320x480 layout.
				bolts[i] = new Bolt(160f, 240f);
			}

			bolts[0].setNumBolts(NUM_BOLTS);
			gl.glClearColorx(0, 0, 0, 255); // sets the clear color
			gl.glEnable(GL10.GL_BLEND);
			gl.glEnable(GL10.GL_TEXTURE_2D);

			// Additive blending: overlapping sprites add up in brightness, and black texels add
			// nothing.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
			clearModel = new Vertices(gl, 4, 12, true, false); 
		}


		/**
		 * Clears the screen, reloads textures if settings changed, schedules the next frame,
		 * updates the bolt count from sound and touch, then draws the bolts and glows.
		 */
		public void onDrawFrame(final GL10 gl) {

			glHandle = gl;

			// Removing before reposting keeps at most one frame request pending.
			draw_handler.removeCallbacks(draw_run);
			
			if(IS_PAUSED == false || IS_PREVIEW == true)
			{

				// Converts BG_COLOR bytes to 0..1 floats. 0xff003344 gives (0, 0.2, about 0.267).
				gl.glClearColor((float) ((BG_COLOR >> 16) & 0xff) / 0xff, 
						(float) ((BG_COLOR >> 8) & 0xff) / 0xff ,
						(float) (BG_COLOR & 0xff) / 0xff, 1F);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

				// Textures are rebuilt here because the GL handle is only available in renderer
				// callbacks.
				if(settingsUpdated == true)
				{
					plasmaAtlas.dispose();
					plasmaAtlas_2.dispose();
					plasmaAtlas_3.dispose();  
					
					plasmaAtlasBitmap = loadBitmapWithHue(plasmaAtlasName+".png", hue);
					plasmaAtlasBitmap_2 = loadBitmapWithHue(plasmaAtlasName+"_2.png", hue);
					plasmaAtlasBitmap_3 = loadBitmapWithHue("plasmaAtlasCommon.png", hue);
					
					while(plasmaAtlasBitmap == null || plasmaAtlasBitmap_2 == null || plasmaAtlasBitmap_3 == null)
					{
					}

					plasmaAtlas = new Texture(gl, plasmaAtlasBitmap);
					plasmaAtlas_2 = new Texture(gl, plasmaAtlasBitmap_2);
					plasmaAtlas_3 = new Texture(gl, plasmaAtlasBitmap_3);

					plasmaAtlasBitmap.recycle();
					plasmaAtlasBitmap_2.recycle();
					plasmaAtlasBitmap_3.recycle(); 

					settingsUpdated = false;
				}

				// When paused outside preview, this line is not reached, so no further frame is
				// requested.
				draw_handler.postDelayed(draw_run , WALLPAPER_SPEED);

				
				//dance mode functions occur here
				if(DANCE_MODE && !IS_PAUSED || DANCE_MODE && IS_PREVIEW){

					// The first dance-mode frame only starts the recorder. Amplitude is read from
					// the next frame on.
					if(soundMeter.mRecorder == null){
						//start recording if it is not running yet
						soundMeter.start();
					}
					else{
						if(soundMeter.mRecorder != null)
						{  
							try{
								amplitude = soundMeter.getAmplitude();
							}catch(IllegalStateException e){
								// A recorder in the wrong state counts as silence.
								amplitude = 0;
							}
							
							if(amplitude > 0){

								//adjusts the number of visible bolts to the sound amplitude
								scaledAmplitude = (amplitude * (8 + DANCE_MODE_SENSITIVITY/100.0 * 30));
								VISIBLE_BOLTS = (int) scaledAmplitude;    

								if(VISIBLE_BOLTS > 8){
									VISIBLE_BOLTS = 8;
								}

								// When the level falls, every bolt has its delay zeroed and gets
								// an extra update.
								if(scaledAmplitude < lastAmplitude) {   
									for(int i= 0 ; i < NUM_BOLTS; i++)
									{ 
										bolts[i].delay=0f;
										bolts[i].update();
									} 
								}
								lastAmplitude = scaledAmplitude;
							}else if(scaledAmplitude > 0 && scaledAmplitude < 1){
								
								// Reached when the amplitude is not positive and the last scaled
								// value lay between 0 and 1. All bolts are hidden.
								VISIBLE_BOLTS = 0;  
								for(int i= 0 ; i < NUM_BOLTS; i++)
								{
									bolts[i].delay=0f;
									bolts[i].update();  
								}
							}  
							else{  
								// Otherwise the count falls back to the last positive scaled
								// level, truncated.
								VISIBLE_BOLTS = (int) lastAmplitude;  
							} 
						} 
					} 
				}

				// Outside dance mode, the first frame of a touch shows only 2 bolts per atlas.
				// ACTION_UP restores the saved count.
				if(touchDown && firstTouchDown){
					
					if(DANCE_MODE == false){
						oldNumVisibleBolts = VISIBLE_BOLTS;
						VISIBLE_BOLTS = 2; 
					} 

					firstTouchDown = false;
				}  
				
				if(VISIBLE_BOLTS > 0){
					// update and draw bolts
					batcher.beginBatch(plasmaAtlas); 

					// Bolts 0 to 7 use the first atlas. region%8 keeps the frame index inside the
					// 8 regions.
					for(int i= 0 ; i < 8 && i < VISIBLE_BOLTS; i++){  // this section rotates the bolts
						batcher.drawSprite(screenWidth/2, screenHeight/2, bolts[i].flipped*145, 290,0,143,bolts[i].angle,
								plasmaRegions[bolts[i].region%8]);
						bolts[i].update();

					}

					batcher.endBatch(); 

					batcher.beginBatch(plasmaAtlas_2); 

					// Bolts 8 and up use the second atlas, limited by the same count. With
					// VISIBLE_BOLTS 5, bolts 0-4 and 8-12 are drawn.
					for(int i= 8 ; i < NUM_BOLTS && (i-8) < VISIBLE_BOLTS; i++){ // bolts rotating
						batcher.drawSprite(screenWidth/2, screenHeight/2, bolts[i].flipped*145, 290,0,143,bolts[i].angle,
								plasmaRegions_2[bolts[i].region%8]);
						bolts[i].update();

					}

					batcher.endBatch(); 
				}

				//update and draw glow effects
				batcher.beginBatch(plasmaAtlas_3); 

				for(int i = 0 ; i < 10 ; i++)// first ten touch pointers
				{
					if(touched[i])
					{	
						// A separate random angle for the ring, so the glow and the ring spin
						// independently.
						int rotation = rand.nextInt(360);  


						// Angle clockwise from straight down, since y points up. A touch to the
						// right of centre gives atan2(dx, 0) = 90 degrees.
						touchBoltAngle = (float) Math.atan2(touchX[i]-screenWidth/2,screenHeight/2-touchY[i])*TO_DEGREES;

						if (touchBoltAngle < 0) touchBoltAngle +=360; 

						float bX = (screenWidth/2 - touchX[i]); 
						float bY = (screenHeight/2 - touchY[i]); 
						// Bolt length is the distance from the centre. An offset of (30, 40) gives
						// 50.
						touchBoltSize =  FloatMath.sqrt(bX*bX + bY*bY); 

						batcher.drawSprite(screenWidth/2,screenHeight/2, 145, touchBoltSize,0,touchBoltSize/2,touchBoltAngle, 
								plasmaRegions_3[rand.nextInt(7)]);

						//draw a glow at the touch point
						batcher.drawSprite(touchX[i], touchY[i], 200, 200, 0, 0,  rand.nextInt(360), glowRegion2);
						
						//draw a randomly rotated ring at the touch point
						batcher.drawSprite(touchX[i], touchY[i],  230, 230, 0, 0,  rotation, glowRegion1);
					}
				}
				
				// Two randomly rotated glows at the centre are drawn on every frame, touched or
				// not.
				batcher.drawSprite(screenWidth/2,screenHeight/2,128,128,0,0, rand.nextFloat()*360, glowRegion1);
				batcher.drawSprite(screenWidth/2,screenHeight/2,128,128,0,0, rand.nextInt(360), glowRegion2);

				batcher.endBatch(); 

			}

		}

		/**
		 * Requests one render. The engine is in render-when-dirty mode, so nothing is drawn
		 * without this.
		 */
		public final Runnable draw_run = new Runnable() {
			public void run() {
				engine.requestRender();
			}
		}; 

		//gets the size of the screen for feeding to onDrawFrame
		public void onSurfaceChanged(GL10 gl, int width, int height) { 
			gl.glViewport(0, 0, width, height);
			// Portrait 720x1280 gives ratio 0.5625, so the logical size is 270x480. Landscape
			// 1280x720 gives 480x270.
			ratio = (float) width / height; 
			trueScreenHeight = height;
			trueScreenWidth = width;

			if(height > width){
				screenHeight = 480;
				screenWidth = screenHeight * ratio;
			}else{
				screenHeight = 480 / ratio;
				screenWidth = 480;
			}
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// The origin is at the bottom left with y up, which is why touch y values are flipped.
			gl.glOrthof(0, screenWidth , 0, screenHeight, -1, 1);
		}

		/**
		 * Frees the three textures and drops the batcher and regions. onSurfaceCreated rebuilds
		 * them all.
		 */
		public void release(){
			plasmaAtlas.dispose();
			plasmaAtlas_2.dispose();
			plasmaAtlas_3.dispose();
			batcher = null;
			plasmaRegions  = null;
			plasmaRegions_2  = null;
			plasmaRegions_3  = null;
			System.gc(); 
		}

	}

	/**
	 * Listens to preference changes and turns touches and lifecycle events into the service fields
	 * that the renderer reads.
	 */
	class mEngine extends GLEngine implements

	SharedPreferences.OnSharedPreferenceChangeListener
	{

		PlasmaWallpaperService.PlasmaRenderer mRenderer;
		private SharedPreferences mPrefs;

		public mEngine(GLWallpaperService glws) {
			super();
			setTouchEventsEnabled(true);

			mRenderer = new PlasmaWallpaperService.PlasmaRenderer(glws, this); 
			setRenderer(mRenderer);
			// Frames are drawn only on request, so draw_run and its repost in onDrawFrame drive
			// the animation.
			setRenderMode(RENDERMODE_WHEN_DIRTY);

			mPrefs = PlasmaWallpaperService.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// With a null key the listener does nothing, so the fields below are loaded directly.
			onSharedPreferenceChanged(mPrefs, null);

			hue = mPrefs.getInt("color", 175);
			BG_COLOR = 0;
			DANCE_MODE = mPrefs.getBoolean("dance_mode", false);
			DANCE_MODE_SENSITIVITY = mPrefs.getInt("sensitivity", 50);
			plasmaAtlasName = "plasmaAtlas15";

			BG_COLOR = mPrefs.getInt("bg_color", 0);
			// The stored density is offset by 3, so density 5 gives 8 bolts per atlas.
			VISIBLE_BOLTS = mPrefs.getInt("bolt_density",5)+3;
			WALLPAPER_SPEED = 30-mPrefs.getInt("speed",10)+20;
			plasmaAtlasName = mPrefs.getString("atlasName", "plasmaAtlas15");
		} 

		@Override
		public void onTouchEvent(MotionEvent e)
		{
			if(mRenderer != null)
			{

				int action = e.getAction() & MotionEvent.ACTION_MASK;

				// Extracts the index of the pointer that changed. The id is then looked up,
				// because ids stay stable while indexes shift.
				int pointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
						>> MotionEvent.ACTION_POINTER_ID_SHIFT;

				int pointerId = e.getPointerId(pointerIndex);

				switch(action){

				// There is no break here, so the first finger also runs the POINTER_DOWN code and
				// gets its position stored.
				case MotionEvent.ACTION_DOWN:
				{
					touchDown = true;
				}

				case MotionEvent.ACTION_POINTER_DOWN:
				{
					touched[pointerId] = true; 
					// Scales pixels to logical units and flips y. A touch at y = 0 (top) maps to
					// screenHeight.
					touchX[pointerId] = e.getX(pointerIndex)/trueScreenWidth*screenWidth;
					touchY[pointerId] = (1-(e.getY(pointerIndex)/trueScreenHeight))*screenHeight;
					break;
				}

				case MotionEvent.ACTION_MOVE: 
				{

					// A move event carries every pointer, so all positions are refreshed.
					int pointerCount = e.getPointerCount(); 

					for(int p = 0; p < pointerCount; p++)
					{  
						pointerIndex = p; 
						pointerId = e.getPointerId(pointerIndex);
						touchX[pointerId] = e.getX(pointerIndex)/trueScreenWidth*screenWidth;
						touchY[pointerId] = (1-(e.getY(pointerIndex)/trueScreenHeight))*screenHeight;
					}
					break;
				}

				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL: 
				case MotionEvent.ACTION_UP:
				{
					// Only the last finger lifting ends the gesture and restores the saved bolt
					// count.
					if(action == MotionEvent.ACTION_UP)
					{
						touchDown = false;
						firstTouchDown = true; 

						VISIBLE_BOLTS = oldNumVisibleBolts;
					}
					touched[pointerId] = false;
					touchX[pointerId] = e.getX(pointerIndex)/trueScreenWidth*screenWidth;
					touchY[pointerId] = (1-(e.getY(pointerIndex)/trueScreenHeight))*screenHeight;
					break;
				}

				}
			}

		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {

			// The pending frame is cancelled before the textures are released.
			super.onSurfaceDestroyed(holder);
			if(DANCE_MODE){
				if(soundMeter.mRecorder != null){
					soundMeter.stop();
				}
			}
			if(mRenderer != null)
			{
				mRenderer.draw_handler.removeCallbacks(mRenderer.draw_run);
				mRenderer.release();
			}
		}

		@Override
		public void onSurfaceCreated( SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			// The preview flag lets frames keep drawing while paused.
			if( isPreview()) {
				IS_PREVIEW=true;
			}else
			{
				IS_PREVIEW = false;
			}
		}

		@Override
		public void onPause() {

			// In preview the wallpaper keeps animating. Otherwise the frame loop stops and the
			// recorder is stopped in dance mode.
			if(!isPreview() )
			{
				IS_PAUSED = true;
				mRenderer.draw_handler.removeCallbacks(mRenderer.draw_run); 
				if(DANCE_MODE){
					if(soundMeter != null){
						soundMeter.stop(); 
					}
				}
			}else
			{
				IS_PAUSED = false;
			}
		}

		@Override
		public void onResume() {
			if(!isPreview() )
			{
				IS_PAUSED =  false;
				// Posting draw_run once restarts the self-scheduling frame loop.
				mRenderer.draw_handler.post(mRenderer.draw_run);
			}

		}

		@Override
		public void onSharedPreferenceChanged( SharedPreferences prefs, String key) { 

			// The constructor passes a null key, which makes this a no-op.
			if( key != null) {  

				// Unregistered while editing, so the commit below does not call this listener
				// again.
				prefs.unregisterOnSharedPreferenceChangeListener(this);

				VISIBLE_BOLTS = prefs.getInt("bolt_density",2)+3;
				WALLPAPER_SPEED = 30-prefs.getInt("speed",20)+20;
				SharedPreferences.Editor editor = prefs.edit();  

				hue = prefs.getInt("color",0 );
				BG_COLOR = prefs.getInt("background_color", 0);
				DANCE_MODE = prefs.getBoolean("dance_mode", false);
				DANCE_MODE_SENSITIVITY = prefs.getInt("sensitivity", 50);
				String newPlasmaName = prefs.getString("plasma_set", "plasmaAtlas15");

				VISIBLE_BOLTS = prefs.getInt("bolt_density",2)+3;

				if(key.equals("speed")){
					WALLPAPER_SPEED = 30-prefs.getInt("speed",20)+20;
				}
				if(key.equals("visibleBolts")){
					oldNumVisibleBolts = VISIBLE_BOLTS;
				}
				// A hue change makes the next frame rebuild the textures with the new hue.
				if(key.matches("color")) {
					editor.putInt("color", hue); 
					settingsUpdated = true;
				}

				// A plasma set other than "offLimits" becomes the active atlas. A known name also
				// applies its preset hue, speed, density and background.
				if(key.matches("plasma_set") && !newPlasmaName.equals("offLimits")) { 
					Log.d("PlasmaAtlasName", ""+plasmaAtlasName);
					Log.d("atlasNme", ""+newPlasmaName);
					plasmaAtlasName = newPlasmaName;

					//save value of plasma atlas for loading to preferences
					editor.putString("atlasName", newPlasmaName);

					if( plasmaAtlasName.equals("plasmaAtlas11")) { 
						hue = 180;
						editor.putInt("speed", 10);
						editor.putInt("bolt_density", 2);

						BG_COLOR = 0;
						editor.putInt("background_color", BG_COLOR);
						editor.putInt("color", hue);
					}

					if( plasmaAtlasName.equals("plasmaAtlas9")) { 

						hue = 330;
						editor.putInt("speed", 10);
						editor.putInt("bolt_density", 2);

						BG_COLOR = 0;
						editor.putInt("background_color", BG_COLOR);
						editor.putInt("color", hue);
					}


					if( plasmaAtlasName.equals("plasmaAtlas13")) { 
						hue = 135;
						editor.putInt("speed", 20);
						editor.putInt("bolt_density", 5);
						BG_COLOR = 0;
						editor.putInt("background_color", BG_COLOR);
						editor.putInt("color", hue);
					}

					if( plasmaAtlasName.equals("plasmaAtlas14")) { 
						hue = 270;
						editor.putInt("speed", 10);
						editor.putInt("bolt_density", 2);
						BG_COLOR = 0;
						editor.putInt("background_color", BG_COLOR);
						editor.putInt("color", hue);
					}

					if( plasmaAtlasName.equals("plasmaAtlas15")) {
						// These two presets also store a "boltSelectIndex".
						editor.putInt("boltSelectIndex", 0); 
						hue = 170;
						editor.putInt("speed", 20);
						editor.putInt("bolt_density", 5);
						BG_COLOR = 0;
						editor.putInt("background_color", BG_COLOR);
						editor.putInt("color", hue);
					} 

					if( plasmaAtlasName.equals("plasmaAtlas16")) {
						editor.putInt("boltSelectIndex", 1); 
						hue = 170;
						editor.putInt("speed", 10);
						editor.putInt("bolt_density", 1);
						BG_COLOR = 0xff003344;
						editor.putInt("background_color", BG_COLOR);
						editor.putInt("color", hue);
					}

					if( plasmaAtlasName.equals("plasmaAtlas23")) { 

						hue = 40;
						editor.putInt("speed", 10);
						editor.putInt("bolt_density", 3);
						BG_COLOR = 0xff330060;
						editor.putInt("background_color", BG_COLOR);
						editor.putInt("color", hue);
					}

					// Triggers the texture reload on the next frame.
					if(!newPlasmaName.equals("offLimits")) {
						editor.putBoolean("settingChanged",  true); 
						settingsUpdated = true;
						Log.d("Plasma", "Settings updated");
					}
				}else if(newPlasmaName.equals("offLimits")){
				}	

				if(key.equals("background_color") || key.equals("plasma_set")){
					// Mirrors the background into "bg_color", which the constructor reads at
					// start-up.
					editor.putInt("bg_color", BG_COLOR);
				}

				if(DANCE_MODE)
				{
					editor.putInt("speedSetting", 0);
				}
				
				// Turning dance mode off stops any running recorder at once.
				if(key.equals("dance_mode") && DANCE_MODE == false)
				{
					if(soundMeter.mRecorder != null)
					{
						soundMeter.stop();
					}
				}

				editor.commit();
				// Re-read after the commit, since a preset may have changed speed and density.
				VISIBLE_BOLTS = prefs.getInt("bolt_density",2)+3;
				WALLPAPER_SPEED = 30-prefs.getInt("speed",20)+20;
				prefs.registerOnSharedPreferenceChangeListener(this);

			}
		}
		@Override
		public void onDestroy() {

			super.onDestroy();
			// Pending frames are cancelled, and the recorder is stopped if it is running.
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			//stop the pending redraw
			if(mRenderer != null)
			{
				mRenderer.draw_handler.removeCallbacks(mRenderer.draw_run);
			}
			
			if(isPreview()){
				// Makes the next frame drawn rebuild the textures from the current settings.
				settingsUpdated = true;
			}
			
			if(soundMeter. mRecorder != null){
				soundMeter.stop();
			}  
		}
	}

}
