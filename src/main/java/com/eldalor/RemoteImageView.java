/*
 * A frame that shows a spinning placeholder inside an ImageView until a downloaded image replaces
 * it. setURL records the address and passes this view to Cache.getImg. remoteImageDownloaded swaps
 * in the image and stops the spin.
 */
package com.eldalor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class RemoteImageView extends FrameLayout {
	public String url;
	public ImageView img;
	
	public RemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// url starts empty in every constructor, so it is not null before setURL is called.
		url="";
		init(context);
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		url="";
		init(context);
	}

	public RemoteImageView(Context context) {
		super(context);
		url="";
		init(context);
	}
	
	public void init(Context context) {
		img=new ImageView(context);
		addView(img,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		setLoadingAnimation(context);
		setBackgroundResource(R.drawable.remote_image_view_background);
	}
	
	public void setLoadingAnimation(Context context) {
		Drawable d = context.getResources().getDrawable(R.drawable.remote_image_view_loading);
		img.setImageDrawable(d);
		
		
		// One full turn about the image's centre every 1000 ms, repeated without end at constant
		// speed.
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(1000);
		
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatMode(Animation.RESTART);
		
		img.setAnimation(anim);
		anim.start();
	}
	
	public void setURL(String url) {
		// url is assigned first, because only the view itself is passed on to Cache.
		this.url=url;
		Cache.getInstance().getImg(this);
	}
	
	public void remoteImageDownloaded(Drawable d) {
		// A null drawable leaves the loading spinner running.
		if (d!=null) {
			img.setImageDrawable(d);
			img.setAnimation(null);
		}
		
	}

}
