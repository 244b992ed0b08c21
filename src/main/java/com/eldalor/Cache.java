/*
 * Process-wide singleton that memoises web-service responses keyed by their request parameters and
 * forwards image and profile downloads to its own downloader instances. get returns a cached
 * string that is still valid, or else calls WebService and stores any non-null answer.
 */
package com.eldalor;

import android.util.SparseArray;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class Cache {

	private SparseArray<CacheItem> cache = new SparseArray<CacheItem>();
	
	private static Cache sharedCache = null;
	
	private ImageDownloader imageDownloader = new ImageDownloader();
	private ProfileDownloader profileDownloader = new ProfileDownloader();
	
	public static Cache getInstance(){
		
		synchronized(Cache.class){
			if(sharedCache == null)
				sharedCache = new Cache();
		}
		
		return sharedCache;
	}
	
	public void getImg(RemoteImageView img){
		imageDownloader.getImg(img);
	}
	
	public void downloadProfile(Profile profile){
		profileDownloader.downloadProfile(profile);
	}
	
	public void addProfileDownloadedListener(ProfileDownloadedListener l){
		profileDownloader.addEventListener(l);
	}
	
	public String get(ArrayList<NameValuePair> params){
		
		// Entries are keyed by the list's hash, so two lists with equal pairs in the same order
		// share one entry.
		int hashCode = params.hashCode(); 
		
		CacheItem item = cache.get(hashCode);
		
		if(item != null && item.valido())
			return item.getConteudo();
		
		String res = new WebService().get(params);
		
		if(res != null)
			cache.put(hashCode, new CacheItem(res));
		
		return res;
	}
	
	public void clearCache(){
		cache = new SparseArray<CacheItem>();
	}
}
