/*
 * Holds one lazily created instance of each shared app service behind the static getInstance
 * singleton. Each getter builds its object on first use and then returns the same one. BitmapUtil
 * reaches the theme constants and the LRU bitmap cache through it. The getters that take a Context
 * use it only when they create the object, and getTorchTask ignores it. clearMemory drops some
 * services and empties the cache.
 */
package com.telnono.flashlight.util;

import android.content.Context;

import com.google.gson.Gson;
import com.telnono.flashlight.hardware.ShakeDetector;
import com.telnono.flashlight.ui.theme.ConcreteChangeThemeObservable;

public class ObjectFactory{

	private static ObjectFactory objectFactory = null;

	private Gson gson;
	private TorchTask torchTask;
	private TorchConstant torchconstant ;
	private TorchDAO torchDAO ;
	private ConcreteChangeThemeObservable concreteChangeThemeObservable ;
	private SoundEffect soundEffect ;
	private LruMemoryCache memoryCache ;
	private ShakeDetector shakedetector;

	// 获取JSON对象，免去创建对象的时间成本
	public Gson getGson() {
		if (gson == null) {
			gson = new Gson();
		}
		return gson;
	}

	public TorchTask getTorchTask(Context context) {
		// The context argument is never used; the task is created without it.
		if (null == torchTask) {
			torchTask = new TorchTask();
		}
		return torchTask;
	}
	
	public TorchConstant getConstantUtil(){
		if(null == torchconstant){
			torchconstant = new TorchConstant() ;
		}
		return torchconstant ;
	}

	public TorchDAO getTorchDAO(Context context) {
		if (null == torchDAO) {
			// Only the first caller's context is kept; contexts passed later are ignored.
			torchDAO = new TorchDAO(context);
		}
		return torchDAO;
	}

	public ConcreteChangeThemeObservable getChangeThemeObservable() {
		if (null == concreteChangeThemeObservable) {
			concreteChangeThemeObservable = new ConcreteChangeThemeObservable();
		}
		return concreteChangeThemeObservable;
	}
	
	public SoundEffect getSoundEffect(Context context){
		if(null == soundEffect){
			soundEffect = new SoundEffect(context) ;
		}
		return soundEffect ;
	}
	
	public ShakeDetector getShakeDetector(Context context) {
		if (shakedetector == null) {
			shakedetector = new ShakeDetector(context);
		}
		return shakedetector;
	}
	
	public LruMemoryCache getMemoryCache(){
		if(null == memoryCache){
			// The cache is created once with this fixed capacity; clearMemory empties it but keeps
			// the same instance.
			memoryCache = new LruMemoryCache(31100928) ;
		}
		return memoryCache ;
	}

	private ObjectFactory() {

	}

	public static ObjectFactory getInstance() {
		// Creation is lazy and has no locking; the first call builds the instance.
		if (null == objectFactory) {
			objectFactory = new ObjectFactory();
		}
		return objectFactory;
	}
	
	/**
	 * Only gson, torchTask and the theme observable are nulled and rebuilt on next access. The
	 * cache is emptied, and the constants, DAO, sound effect and shake detector are kept.
	 * getInstance must have run before this call.
	 */
	public static void clearMemory(){
		objectFactory.gson = null ;
		objectFactory.torchTask = null ;
		objectFactory.concreteChangeThemeObservable = null ;
		if(objectFactory.memoryCache != null){
			objectFactory.memoryCache.clear() ;
		}
	}

}
