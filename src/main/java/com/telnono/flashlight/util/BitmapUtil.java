/*
 * Loads images for the current theme, resizes them against a per-screen factor, and manages view
 * backgrounds. initBitmapScaleSize sets the static scaleSize from the screen width and the theme
 * held by ObjectFactory's constant util, and scaleToFit reads it through getScaleMultiple and
 * getScaleSizeByMultiple. For themed images, a non-zero currentTheme first tries a PNG under the
 * theme directory named through THEME_FILE_NAME_RES, and falls back to the packaged resource if
 * that fails. getThemeBitmap puts results in front of ObjectFactory's shared LRU cache. The
 * background helpers recycle a view's old BitmapDrawable before they install a new one.
 */
package com.telnono.flashlight.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.telnono.flashlight.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 压缩图片适配各种分辨率
 */
public class BitmapUtil {
	
	/**
	 * API level 16, the level setBackgroundSdk compares with.
	 */
	public static final int JELLY_BEAN = 16 ;
	
	//图片按当前分辨率的缩放大小
	public static float scaleSize = 0;
	
	/**
	 * Prefixed to a name from THEME_FILE_NAME_RES and placed under the theme directory, e.g.
	 * "drawable/alarm.png".
	 */
	public static final String THEME_INNER_FOLDER = "drawable/" ;
	/**
	 * 存储图片资源主键与文件名的关系
	 */
	public static final Map<Integer , String> THEME_FILE_NAME_RES = new HashMap<Integer , String>(){
		// Needed because the map is an anonymous subclass of the Serializable HashMap, filled by
		// the instance initializer below.
		private static final long serialVersionUID = 1L ;
		{
			// Only ids listed here have a theme file. For any other id, get returns null, the path
			// ends in "null", the decode yields null, and parsingThemeBitmap uses the resource
			// instead.
			put(R.drawable.alarm,"alarm.png");
			put(R.drawable.background,"background.png");
			put(R.drawable.seekbar_thumb,"seekbar_thumb.png");
			put(R.drawable.seekbar_progress,"seekbar_progress.png");
			put(R.drawable.ic_scale_bg,"ic_scale_bg.png");
			put(R.drawable.ic_rotating,"ic_rotating.png");
			put(R.drawable.ic_rotating_flashlight_open,"ic_rotating_flashlight_open.png");
			put(R.drawable.ic_rotating_flashlight_close,"ic_rotating_flashlight_close.png");
			put(R.drawable.ic_flashlight_switch_open,"ic_flashlight_switch_open.png");
			put(R.drawable.ic_flashlight_switch_close,"ic_flashlight_switch_close.png");
			put(R.drawable.ic_flashlight_switch_press,"ic_flashlight_switch_press.png");
			put(R.drawable.ic_flashlight_switch_open_press,"ic_flashlight_switch_open_press.png");
			put(R.drawable.ic_flashlight_switch_close_press,"ic_flashlight_switch_close_press.png");
			put(R.drawable.ic_flashlight_switch,"ic_flashlight_switch.png");
			put(R.drawable.ic_home_find_n,"ic_home_find_n.png");
			put(R.drawable.ic_home_find_p,"ic_home_find_p.png");
			put(R.drawable.main_find_bg,"main_find_bg.png");
		
		}
	} ;
	
	/**
	 * 解析资源图片并按当前缩放大小进行缩放
	 * @param context
	 * @param resId
	 * @return 缩放后的位图
	 */
	public static final Bitmap parsingBitmap(Context context , int resId){
		Bitmap bitmap = parsingResBitmap(context.getResources() , resId) ;
		bitmap = scaleToFit(bitmap) ;
		return bitmap ;
	}
	
	/**
	 * 解析资源图片并按当前缩放大小进行缩放，返回BitmapDrawable
	 * @param context
	 * @param resId
	 * @return 缩放后的BitmapDrawable
	 */
	public static final BitmapDrawable parsingBitmapDrawable(Context context , int resId){
		Bitmap bitmap = parsingBitmap(context , resId) ;
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap) ;
		bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics()) ;
		return bitmapDrawable ;
	}
	
	/**
	 * 获取当前主题的图片位图，主题文件不存在时使用资源图片
	 * @param context
	 * @param resId
	 * @return
	 */
	public static final Bitmap parsingThemeBitmap(Context context , int resId){
		Bitmap bitmap = null ;
		// Theme 0 is the default theme; it skips the file lookup and uses the packaged resource.
		if(ObjectFactory.getInstance().getConstantUtil().currentTheme != 0){
			String filename = THEME_FILE_NAME_RES.get(resId) ;
			bitmap = parsingFileBitmap(context, THEME_INNER_FOLDER + filename) ;
			// A decoded file bitmap is scaled and returned; scaleToFit can still return null if it
			// runs out of memory.
			if (bitmap != null) {
				bitmap = scaleToFit(bitmap);
				return bitmap ;
			}
		}
		Bitmap resBitmap ;
		try {
			// bitmap is null at this point on both paths, so running out of memory or a
			// NullPointerException here makes the method return null.
			resBitmap = parsingResBitmap(context.getResources() , resId) ;
		} catch (OutOfMemoryError e) {
			return bitmap ;
		} catch(NullPointerException e) {
			return bitmap ;
		}
		// A ClassCastException from parsingResBitmap is not caught here and reaches the caller.
		bitmap = scaleToFit(resBitmap) ;
		
		return bitmap ;
	}
	
	/**
	 * 获取当前主题的图片BitmapDrawable
	 * @param context
	 * @param resId
	 * @return
	 */
	public static final BitmapDrawable parsingThemeBitmapDrawable(Context context , int resId){
		Bitmap bitmap = parsingThemeBitmap(context , resId) ;
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap) ;
		bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics()) ;
		return bitmapDrawable ;
	}
	
	/**
	 * 先从内存缓存中获取主题的位图，没有则解析后放入缓存
	 * @param context
	 * @param resId
	 * @return
	 */
	public static final Bitmap getThemeBitmap(Context context , int resId){
		// The key is only the resource id as a decimal string, with nothing about the theme, so
		// cached images stay until the cache is emptied, e.g. by ObjectFactory.clearMemory.
		Bitmap bitmap = ObjectFactory.getInstance().getMemoryCache().get(String.valueOf(resId));
		if(bitmap == null){
			bitmap = parsingThemeBitmap(context , resId) ;
			// Null results are not cached, so the next call tries to decode again.
			if(bitmap != null){
				ObjectFactory.getInstance().getMemoryCache().put(String.valueOf(resId), bitmap);
			}
		}
		return bitmap ;
	}
	
	/**
	 * 获取主题的位图BitmapDrawable（优先使用内存缓存）
	 * @param context
	 * @param resId
	 * @return
	 */
	public static final BitmapDrawable getThemeBitmapDrawable(Context context , int resId){
		Bitmap bitmap = getThemeBitmap(context , resId) ;
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap) ;
		bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics()) ;
		return bitmapDrawable ;
	}
	
	
	
	/**
	 * Recycling and the GC request run on a new thread, so the method returns at once; the caller
	 * must not draw the bitmap after this. Null or already recycled bitmaps are ignored.
	 */
	public static final void recycleBitmap(final Bitmap bitmap){
		if(bitmap != null && !bitmap.isRecycled()){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					bitmap.recycle() ;
					System.gc() ;
				}
			}).start() ;
			
		}
	}
	
	/**
	 * 按缩放比例对图片进行缩放
	 * 
	 * @param bitmap
	 * @return 缩放后的位图，内存不足时返回null
	 */
	public static final Bitmap scaleToFit(Bitmap bitmap){
		// This is the only caller of getScaleMultiple, and it always passes fitSize true.
		float scaleMultiple = getScaleMultiple(bitmap.getWidth() , bitmap.getHeight() , true) ;
		int [] sizes = getScaleSizeByMultiple(bitmap.getWidth() , bitmap.getHeight() , scaleMultiple) ;
		Bitmap scaledBitmap = null ;
		try {
			// If the sizes equal the source, createScaledBitmap returns the source itself, so
			// recycling the result also recycles the input. Running out of memory logs the error
			// and returns null.
			scaledBitmap = Bitmap.createScaledBitmap(bitmap , sizes[0] , sizes[1], true) ;
		} catch (OutOfMemoryError e) {
			L.e("BitmapUtil" , "scaleToFit " + e.getMessage()) ;
			System.gc() ;
		}
		return scaledBitmap ;
	}
	
	/**
	 * 计算按照当前分辨率比例应该设置的图片缩放大小
	 * @return
	 */
	public static final float initBitmapScaleSize(Resources res){
		// Must run before scaling. It writes the static scaleSize that every later scaleToFit call
		// reads.
		int theme = ObjectFactory.getInstance().getConstantUtil().currentTheme ;
		DisplayMetrics dm = res.getDisplayMetrics() ;
		
		// Widths from 321 to 479 match no branch in either theme path and keep this default of 1.
		scaleSize = 1 ;
		
		// Used as the divisor for non-default themes; e.g. if it were 720, a width of 1080 would
		// give scaleSize 1.5.
		float distinguishability =ObjectFactory.getInstance().getConstantUtil().distinguishability ;
		L.e("scaleLog","distinguishability = " + distinguishability) ;
		L.e("scaleLog","width = " + dm.widthPixels + ", height = " + dm.heightPixels) ;
		int verticalResolution = dm.widthPixels ;
		if(theme == 0){
			//默认主题
			if(verticalResolution <= 320){
				// Example: width 320 gives 320/720 × 1.8 = 0.8.
				scaleSize = ((float)verticalResolution / 720) * 1.8f ;
			}else if(verticalResolution >= 480 && verticalResolution< 720){
				// 640 is special-cased: the general formula would give 640/720 × 1.32 ≈ 1.173,
				// while 8/9 ≈ 0.889 keeps it below 1. Width 480 takes the formula and gets 0.88.
				if(verticalResolution == 640){
					scaleSize = 8.0f / 9 ;
				}else{
					scaleSize = ((float)verticalResolution / 720) * 1.32f ;
				}
			}else if(verticalResolution >= 720){
				scaleSize = 1 ;
			}
		}else{
			if(verticalResolution <= 320){
				scaleSize = ((float)verticalResolution / distinguishability) * 0.93f ;
			}else if(verticalResolution >= 480 && verticalResolution< 720){
				scaleSize = ((float)verticalResolution / distinguishability) ;
			}else if(verticalResolution >= 720 && verticalResolution < 1080){
				// Widths from 720 up to 1079 are left at scale 1 for themed images, whatever
				// distinguishability is.
				scaleSize = 1 ;
			}else if(verticalResolution >= 1080){
				scaleSize = ((float)verticalResolution / distinguishability) ;
			}

		}
		
		L.e("scaleLog","scaleSize = " + scaleSize + "   theme = " + theme ) ;
		return scaleSize ;
	}
	
	/**
	 * 根据缩放比例计算图片应该缩放的大小
	 * @param width
	 * @param height
	 * @param scaleMultiple
	 * @return  缩放大小  int 0 ： 代表缩放时图片的width   int【1】：缩放时图片的 ... height
	 */
	private static final int[] getScaleSizeByMultiple(int width , int height , float scaleMultiple){
		int[] sizes = null ;
		if(width != 0 && height != 0){
			// Truncation can make one side a pixel short, e.g. 101×100 with multiple 2.02 gives
			// 50×49. Either side being 0 returns null.
			int scaleWidth = (int) (((float)width) / scaleMultiple);
			int scaleHeight = (int) (((float)height) / scaleMultiple);
			sizes = new int[]{scaleWidth , scaleHeight} ;
		}
		return sizes ;
	}
	
	/**
	 * 根据当前缩放大小   求出该图片按照现在分辨率应该多大 得出缩放比例  大于1就缩小  小于1就放大
	 * @param width
	 * @param height
	 * @return
	 */
	private static final float getScaleMultiple(int width , int height , boolean fitSize){
		// Example: 100×200 with scaleSize 0.5 gives targets 50×100 and multiples 2 and 2, so 2 is
		// returned. The larger multiple keeps both sides at or below target. A target that
		// truncates to 0 leaves the multiple at 1.
		int scaleWidth = (int) (width * scaleSize) ;
		int scaleHeight = (int) (height * scaleSize) ;
		float scaleMultiple = 1f ; 
		if(width != 0 && height != 0){
			if(scaleHeight != 0 && scaleWidth != 0){
				float widthMultiple = ((float)width) / scaleWidth ;
				float heightMultiple = ((float)height) / scaleHeight ;
				if(fitSize || heightMultiple > 1 || widthMultiple > 1){
					if(widthMultiple > heightMultiple){
						scaleMultiple = widthMultiple ;
					}else{
						scaleMultiple = heightMultiple ;
					}
					Log.d("scaleLog" , "缩放比例为：" + scaleMultiple) ;
				}
			}
		}
		return scaleMultiple ;
	}
	
	/**
	 * Decodes a raw resource stream as ARGB_8888. The stream is closed in finally, close failures
	 * are ignored, and running out of memory returns null.
	 */
	public static Bitmap readBitMap(Resources res, int resId) {
		Bitmap bitmap = null ;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			InputStream is = res.openRawResource(resId);
			try {
				bitmap = BitmapFactory.decodeStream(is, null, opt) ;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		} catch (OutOfMemoryError e) {
			Log.e("ImageUtil", "readBitMap OutOfMemoryError ") ;
		}
		return bitmap;
	}

	/**
	 * Returns null when the file is missing or cannot be decoded. Running out of memory and any
	 * other exception also return null.
	 */
	private static Bitmap readBitMap(String pathName) {
		Bitmap bitmap = null ;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			bitmap = BitmapFactory.decodeFile(pathName, opt);
		} catch (OutOfMemoryError e) {
			Log.e("ImageUtil", "readBitMap OutOfMemoryError ") ;
		} catch (Exception e){
			
		}
		return bitmap;
	}

	@SuppressWarnings("deprecation")
	private static void setBackgroundSdk(Resources res , View view , int resId) {
		// Below API 16 the bitmap is decoded here and set as a drawable. Otherwise the old
		// background bitmap is recycled first and the view loads the resource itself.
		if (Build.VERSION.SDK_INT < JELLY_BEAN) {
			setBackgroundDrawable(res , view ,resId);
		}else {
			recycleBackground(view);
			view.setBackgroundResource(resId);
		}
	}

	/**
	 * The background is detached and its callback cleared before the bitmap is recycled, so the
	 * view cannot draw a recycled bitmap. A background that is not a BitmapDrawable throws a
	 * ClassCastException, which is caught and logged, and nothing is recycled. A null background
	 * returns early without the GC request.
	 */
	private static void recycleBackground(View view) {
		Bitmap bitmap = null ;
		try {
			final BitmapDrawable bitmapDrawable = (BitmapDrawable) view.getBackground();
			if (bitmapDrawable == null) {
				return;
			}
			view.setBackgroundResource(0);
			bitmapDrawable.setCallback(null);
			bitmap = bitmapDrawable.getBitmap() ;
		} catch (Exception e) {
			Log.e("ImageUtil", "recycleBackground " + e.getMessage()) ;
		}
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle() ;
		}
		System.gc();
	}

	/**
	 * Detaches the background like recycleBackground but hands the bitmap back unrecycled, so the
	 * caller then owns it; the result is null for no background or a non-bitmap background.
	 */
	private static Bitmap getViewBitmap(View view) {
		Bitmap bitmap = null ;
		try {
			final BitmapDrawable bitmapDrawable = (BitmapDrawable) view.getBackground();
			if (bitmapDrawable == null) {
				return bitmap;
			}
			view.setBackgroundResource(0);
			bitmapDrawable.setCallback(null);
			bitmap = bitmapDrawable.getBitmap() ;
		} catch (Exception e) {
			Log.e("ImageUtil", "getViewBitmap " + e.getMessage()) ;
		}
		return bitmap;
	}

	@SuppressWarnings("deprecation")
	private static void setBackgroundDrawable(Resources res , View view, int resId) {
		// The old background is recycled only after the new bitmap decodes, so a failed decode
		// leaves the view unchanged.
		Bitmap bitmap = readBitMap(res, resId);
		if (bitmap != null && !bitmap.isRecycled()) {
			recycleBackground(view);
			BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
			view.setBackgroundDrawable(drawable);
		}
	}
	
	/**
	 * 将指定图片解析成位图
	 * @param res
	 * @param resId
	 * @return
	 */
	private static final Bitmap parsingResBitmap(Resources res , int resId){
		// resId must name a bitmap image; any other drawable type throws a ClassCastException on
		// this cast.
		return ((BitmapDrawable)res.getDrawable(resId)).getBitmap() ;
	}
	
	/**
	 * No cast, so this also returns drawables that are not bitmaps.
	 */
	private static final Drawable parsingResDrawable(Resources res , int resId){
		return res.getDrawable(resId) ;
	}
	
	private static final Bitmap parsingFileBitmap(Context context , String path){
		// Joins the theme directory and the relative path with "/", e.g.
		// "<dir>/drawable/alarm.png". No scaling is applied here.
		return readBitMap(StorageUtils.getIndividualThemeDirectory(context).toString() + "/" + path) ;
	}
	
	private static final BitmapDrawable parsingFileBitmapDrawable(Context context , String path){
		// Unlike the other drawable builders, no target density is set here, and a failed decode
		// still yields a drawable wrapping null.
		Bitmap bitmap = readBitMap(StorageUtils.getIndividualThemeDirectory(context).toString() + "/" + path) ;
		return new BitmapDrawable(bitmap) ;
	}
}
