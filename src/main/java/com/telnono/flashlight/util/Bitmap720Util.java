/*
 * Resizes drawable resources against a 720-pixel-wide baseline. initBitmapScaleSize writes a
 * factor into the shared static scaleSize, which scaleToFit reads when called from parsingBitmap
 * and parsingBitmapDrawable. getScaleMultiple turns scaleSize into one divisor for both sides, and
 * getScaleSizeByMultiple applies that divisor to the width and height. scaleSize starts at 0, and
 * a scaleSize of either 0 or 1 makes getScaleMultiple return 1, so the image keeps its size.
 */
package com.telnono.flashlight.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * 压缩图片适配各种分辨率
 */
public class Bitmap720Util {
	
	//图片相对720分辨率的缩放大小
	public static float scaleSize = 0;
	
	/**
	 * 解析资源图片并按当前缩放大小进行缩放
	 * @param context
	 * @param resId
	 * @return 缩放后的位图
	 */
	public static final Bitmap parsingBitmap(Context context , int resId){
		// The decoded resource bitmap goes straight to scaleToFit; when the size does not change,
		// Bitmap.createScaledBitmap hands back the same object.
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
		// The bitmap-only constructor has no display density, so the target density is set from
		// the screen metrics to make the drawn size match this device.
		bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics()) ;
		return bitmapDrawable ;
	}
	
	/**
	 * 按缩放比例对图片进行缩放
	 * 
	 * @param bitmap
	 * @return 缩放后的位图
	 */
	public static final Bitmap scaleToFit(Bitmap bitmap){
		// This is the only caller of getScaleMultiple, and it always passes fitSize true, so the
		// larger of the two multiples is always chosen.
		float scaleMultiple = getScaleMultiple(bitmap.getWidth() , bitmap.getHeight() , true) ;
		int [] sizes = getScaleSizeByMultiple(bitmap.getWidth() , bitmap.getHeight() , scaleMultiple) ;
		bitmap = Bitmap.createScaledBitmap(bitmap , sizes[0] , sizes[1], true) ;
		return bitmap ;
	}
	
	/**
	 * 计算按照当前分辨率比例应该设置的图片缩放大小
	 * @return
	 */
	public static final float initBitmapScaleSize(Resources res){
		DisplayMetrics dm = res.getDisplayMetrics() ;
		
		// Widths from 321 to 479 match no branch below and keep this default of 1.
		scaleSize = 1 ;
		
		int verticalResolution = dm.widthPixels ;
		if(verticalResolution <= 320){
			scaleSize = ((float)verticalResolution / 720) * 1.8f ;
		}else if(verticalResolution >= 480 && verticalResolution< 720){
			scaleSize = ((float)verticalResolution / 720) * 1.34f ;
		}else if(verticalResolution >= 720){
			scaleSize = 1 ;
		}
		
		// This final assignment replaces the value from whichever branch ran, so every width ends
		// with scaleSize 1 and returns 1; for example, width 480 would have produced 480/720 ×
		// 1.34 ≈ 0.893 above.
		scaleSize = 1 ;
		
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
		// Returns null when either side is 0; otherwise each side is divided and truncated, e.g.
		// 101×100 with multiple 2.02 gives 50×49.
		if(width != 0 && height != 0){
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
		// Example: 100×200 with scaleSize 0.8 gives targets 80×160 and multiples 1.25 and 1.25.
		// The larger multiple is returned so both sides end up at or below their targets. A
		// product that truncates to 0, such as any side when scaleSize is 0, skips the calculation
		// and leaves 1.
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
	 * 将指定图片解析成位图
	 * @param res
	 * @param resId
	 * @return
	 */
	private static final Bitmap parsingResBitmap(Resources res , int resId){
		return ((BitmapDrawable)res.getDrawable(resId)).getBitmap() ;
	}
}
