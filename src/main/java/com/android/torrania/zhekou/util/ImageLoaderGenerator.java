/*
 * Builds the shared universal-image-loader instance and initialises it once for the process.
 * getInstance keeps the context, stub image and cache folder from the first call. generate
 * initialises ImageLoader on its first call, choosing a memory-and-disc configuration when the SD
 * card is mounted and a memory-only one otherwise.
 */
package com.android.torrania.zhekou.util;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.FileCountLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.URLConnectionImageDownloader;

import java.io.File;

/**
 * 
* ClassName: ImageLoaderGenerator 
* @Description: 初始化universalImageLoader
*
 */
public class ImageLoaderGenerator {
	private ImageLoader _imageLoader;
	private static ImageLoaderGenerator _instance = null;
	private Context _context;
	private int _loadingImgResId;
	private File _cacheDir;

	
	private ImageLoaderGenerator(Context context,int loadingImgResId,File cacheDir){
		
		this._context = context;
		this._loadingImgResId = loadingImgResId;
		this._cacheDir=cacheDir;
	}
	/**
	 * Arguments of any later call are ignored once the instance exists, so the first caller fixes
	 * the settings.
	 */
	public static ImageLoaderGenerator getInstance(Context context,int loadingImgResId,File cacheDir){
		if(_instance==null){
			_instance = new ImageLoaderGenerator(context,loadingImgResId,cacheDir);
		}
		return _instance;
	}
	public ImageLoader generate(){
		if(_imageLoader==null){
			_imageLoader = ImageLoader.getInstance();
			// The SD card state is read only on this first call; mounting or removing the card
			// later does not switch the configuration.
			_imageLoader.init(SdcardDetecter.isValid()?this._getConfig():this._getNoSdcardCnfig());
		}
		return _imageLoader;
	}
	
	private ImageLoaderConfiguration _getConfig(){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(this._loadingImgResId)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
		
		ImageLoaderConfiguration.Builder cfgBuilder = new ImageLoaderConfiguration.Builder(this._context);
		cfgBuilder.threadPoolSize(5);
		if(this._cacheDir!=null){
			// With a cache folder, the disc cache keeps at most 100 files; without one, no disc
			// cache is set here.
			FileCountLimitedDiscCache discCache = new FileCountLimitedDiscCache(this._cacheDir, 100);
			if(discCache!=null){
				cfgBuilder.discCache(discCache);
			}
		}
		
		cfgBuilder.discCacheFileNameGenerator(new HashCodeFileNameGenerator());
		// Connect and read timeouts of 15 and 30 seconds, given in milliseconds.
		cfgBuilder.imageDownloader(new URLConnectionImageDownloader(15*1000,30*1000));
		cfgBuilder.defaultDisplayImageOptions(options);
		ImageLoaderConfiguration cfg = cfgBuilder.build();
		
		return cfg;
	}
	
	/**
	 * cacheOnDisc is left out, so images are held only in memory.
	 */
	private ImageLoaderConfiguration _getNoSdcardCnfig(){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(this._loadingImgResId)
		.cacheInMemory()
		.build();
		
		ImageLoaderConfiguration cfg = new ImageLoaderConfiguration.Builder(this._context)
		.threadPoolSize(5)
		.imageDownloader(new URLConnectionImageDownloader(15*1000,30*1000))
		.defaultDisplayImageOptions(options)
		.build();
		
		return cfg;
		
	}
	
	

}
