/*
 * Loads remote images for RemoteImageView objects through a disk cache in the app cache directory,
 * where each file is named by the MD5 of its URL. getImg hands a cached image over at once;
 * otherwise it queues a weak reference to the view and makes sure an ImageFetcher task is draining
 * the queue. The task downloads on a background thread, and onProgressUpdate decodes the file and
 * calls the view back on the UI thread. Building a new instance empties the cache directory, so
 * cached files last only as long as that instance is in use.
 */
package com.eldalor;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ImageDownloader{
	private final static String DISK_CACHE_IMGS = "imgs";
	/**
	 * Filled by getImg on the caller's thread and polled by the background loop, hence a
	 * concurrent queue; weak references let views that are gone while waiting be collected and
	 * then skipped.
	 */
	private ConcurrentLinkedQueue<WeakReference<RemoteImageView>> imgs;
	ImageFetcher imageFetcher;
	public ImageDownloader(){
		imgs = new ConcurrentLinkedQueue<WeakReference<RemoteImageView>>();
		File f = App.getContext().getCacheDir();
		File fImgs = new File(f, DISK_CACHE_IMGS);
		cleanImageCacheDir(fImgs);
	}
	/**
	 * A cache hit is decoded and delivered synchronously on the calling thread.
	 */
	public void getImg(RemoteImageView iv){
		Drawable d = getImageCache(iv.url);
		if (d != null) fireImageDownloaded(iv, d);
		else{
			imgs.add(new WeakReference<RemoteImageView>(iv));
			startImageDownloads();
		}
	}
	/**
	 * Creates the directory on each call, because the constructor only empties it; the same URL
	 * always maps to the same file.
	 */
	public File getImageCacheFileByURL(String url){
		File f = App.getContext().getCacheDir();
		File fImgs = new File(f, DISK_CACHE_IMGS);
		fImgs.mkdirs();
		String md5 = Estaticos.md5(url);
		File fImg = new File(fImgs, md5);
		return fImg;
	}
	public Drawable getImageCache(String url){
		Drawable d = null;
		File fImg = getImageCacheFileByURL(url);
		if (fImg.exists()){
			d = getDrawableFromFile(fImg);
		}
		return d;
	}
	public Drawable getDrawableFromFile(File fImg){
		Drawable d = null;
		try {
			TypedValue value = new TypedValue();
			value.density = 0;
			FileInputStream in = new FileInputStream(fImg);
			d = Drawable.createFromResourceStream(null, value, in, fImg.getName());
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return d;
	}
	public void fireImageDownloaded(RemoteImageView iv, Drawable d){
		iv.remoteImageDownloaded(d);
	}
	public void startImageDownloads(){
		// A new task is started only when none exists or the last one is not RUNNING; an AsyncTask
		// can execute only once, so a fresh instance is created each time.
		if (imageFetcher == null || imageFetcher.getStatus() != AsyncTask.Status.RUNNING){
			imageFetcher = new ImageFetcher();
			imageFetcher.execute();
		}
	}
	public class ImageFetcher extends AsyncTask<Void, RemoteImageView, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			// Drains the queue. The first error deletes that view's unfinished file and aborts the
			// loop, leaving any remaining entries to the fetch that onPostExecute starts.
			while (imgs.size() > 0){
				WeakReference<RemoteImageView> rRemoteImageView = imgs.poll();
				RemoteImageView rv = rRemoteImageView.get();
				if (rv == null) continue;
				File fImg = getImageCacheFileByURL(rv.url);
				try {
					if (fImg.exists()){
						// A file that already exists, for example because two queued views share
						// one URL, is delivered without downloading again.
						publishProgress(rv);
						continue;
					}
					URL url = new URL(rv.url);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setUseCaches(false);
					urlConnection.setDoOutput(false);
					urlConnection.connect();
					FileOutputStream fileOutput = new FileOutputStream(fImg);
					InputStream inputStream = urlConnection.getInputStream();
					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					while ((bufferLength = inputStream.read(buffer)) != -1){
						   fileOutput.write(buffer, 0, bufferLength);	
					}
					fileOutput.close();
					inputStream.close();
					publishProgress(rv);
				}
				catch (Exception e){
					fImg.delete();
					e.printStackTrace();
					break;
				}
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(RemoteImageView... values) {
			super.onProgressUpdate(values);
			if (values == null) return;
			RemoteImageView iv = values[0];
			File fImg = getImageCacheFileByURL(iv.url);
			Drawable d = getDrawableFromFile(fImg);
			fireImageDownloaded(iv, d);
		}
		@Override
		protected void onPostExecute(Void result) {
			// Views queued after the loop ended, while this task still counted as running, get a
			// fetch of their own.
			if (imgs.size() > 0){
				imageFetcher = new ImageFetcher();
				imageFetcher.execute();
			}
		}
		
	}
	/**
	 * Deletes only the directory's direct files; listFiles returns null when the directory does
	 * not exist yet, as on first run.
	 */
	private static void cleanImageCacheDir(File f){
		File files[] = f.listFiles();
		if (files == null) return;
		for (File file : files){
			file.delete();
		}
	}
}
