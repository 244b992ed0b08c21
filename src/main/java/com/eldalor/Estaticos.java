/*
 * Static helpers shared across the app. They cover four areas: per-density icons fetched from a
 * server and loaded back as drawables, a ready-made profile list row, small conversions (timestamp
 * to date text, MD5 hex, raw resource to string, capitalisation), and UI shortcuts for dialogs,
 * the keyboard, links and SMS. downloadIcon and getImageByIconId must agree on the private
 * ICON_DIR directory and the "<id>.png" file name, since one writes what the other reads. Most
 * methods reach resources through App.getContext(), so they depend on that context being
 * available.
 */
package com.eldalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class Estaticos{
	public static String ICON_DIR = "icons";
	public static int CONTAGEM = 10;
	/**
	 * Upper end of the star rating; getProfileListItem multiplies it by 100, giving the bar a
	 * maximum of 500.
	 */
	public static int MAX_RATING = 5;
	/**
	 * downloadIcon appends the density folder and file name, so icon 42 on an hdpi phone is
	 * fetched from ICON_URL + "hdpi/42.png".
	 */
	public static String ICON_URL = "https://www.appserver.example/icons/";

	/**
	 * Chooses the server folder for icons. A device whose smallest width is 600dp or more gets
	 * "xhdpi" whatever its density. Otherwise low, medium and extra-high densities map to their
	 * own folders, and every other density, such as tvdpi or xxhdpi, falls through to "hdpi".
	 */
	public static String getResolutionQualifier(){
		int smallestWidthDp = App.getContext().getResources().getConfiguration().smallestScreenWidthDp;
		if (smallestWidthDp >= 600) return "xhdpi";
		DisplayMetrics metrics = App.getContext().getResources().getDisplayMetrics();
		switch(metrics.densityDpi){
			case DisplayMetrics.DENSITY_LOW: return "ldpi";
			case DisplayMetrics.DENSITY_MEDIUM: return "mdpi";
			case DisplayMetrics.DENSITY_XHIGH: return "xhdpi";
		}
		return "hdpi"; 
	}
	
	/**
	 * Blocks the caller while it streams the icon into the private icon directory, replacing any
	 * earlier file with the same id. On an IOException it deletes the partly written file and
	 * returns false. Only a completed download clears that icon's download flag in DB.
	 */
	public static boolean downloadIcon(int iconeId){
		File imageDir = App.getContext().getDir(ICON_DIR, Context.MODE_PRIVATE);
		String imageName = iconeId + ".png";
		File imageFile = new File(imageDir, imageName);
		String imageURL = ICON_URL + getResolutionQualifier() + "/" + imageName;
		try {
			URL url = new URL(imageURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setUseCaches(false);
			urlConnection.setDoOutput(false);
			urlConnection.connect();
			FileOutputStream fileOutput = new FileOutputStream(imageFile);
			// For HTTP error statuses HttpURLConnection throws from getInputStream, so those also
			// end in the catch below and leave no file behind.
			InputStream inputStream = urlConnection.getInputStream();
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			while ((bufferLength = inputStream.read(buffer)) != -1){
				fileOutput.write(buffer, 0, bufferLength);	
			}
			fileOutput.close();
			inputStream.close();
		} catch (IOException e) {
			Log.d("EldaLor", "Failed to download " + imageURL);
			imageFile.delete();
			e.printStackTrace();
			return false;
		}
		// Reached only after the whole body has been written and both streams closed.
		DB.getInstance().clearDownloadFlag(iconeId);
		return true;
	}
	
	/**
	 * Returns the downloaded icon for the id if its file exists. Otherwise, or if opening or
	 * reading the file throws, it returns the bundled default_icon, so callers can use it before
	 * or after downloadIcon has run.
	 */
	public static Drawable getImageByIconId(int iconId){
		Context context = App.getContext();
		File imageDir = context.getDir(ICON_DIR, Context.MODE_PRIVATE);
		String imageName = iconId + ".png";
		File imageFile = new File(imageDir, imageName);
		if (imageFile.exists()){
			try {
				TypedValue value = new TypedValue();
				value.density = 0;
				FileInputStream in = new FileInputStream(imageFile);
				Drawable d = Drawable.createFromResourceStream(null, value, in, imageName);
				in.close();
				return d;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return context.getResources().getDrawable(R.drawable.default_icon);
	}
	
	/**
	 * Builds one search-result row for a profile. Inflating with a null parent means the row gets
	 * no layout params from a list until it is added. A comment count above 99 shows as "99+", and
	 * a count of 0 disables the count view. The rating bar works in hundredths: a rating of 3.46
	 * becomes progress 346 out of 500.
	 */
	public static View getProfileListItem(Profile p){
		LayoutInflater inflater = LayoutInflater.from(App.getContext());
		View view = inflater.inflate(R.layout.perfil_pesquisa_lista_item, null);
		TextView mainText = (TextView) view.findViewById(R.id.perfilPesquisaListaItemTextoPrincipal);
		TextView subText = (TextView) view.findViewById(R.id.perfilPesquisaListaItemTextoSub);
		TextView comments = (TextView) view.findViewById(R.id.perfilPesquisaListaItemComentarios);
		RatingBar ratingBar = (RatingBar) view.findViewById(R.id.perfilPesquisaListaItemRating);

		mainText.setText(p.name);
		subText.setText(p.user);
		comments.setText(p.comments + "");
		if (p.comments > 99){
			comments.setText("99+");
		}
		if (p.comments == 0){
			comments.setEnabled(false);
		}
		ratingBar.setMax(MAX_RATING*100);
		ratingBar.setProgress((int)Math.round(p.rating * 100.0));
		return view;
	}
	/**
	 * Treats ts as seconds since the epoch; when ts is 0 the second argument is used instead and
	 * is also read as seconds. The value is widened to long before multiplying, because
	 * 2,000,000,000 * 1000 would overflow an int. The result uses the device's short date format.
	 */
	public static String getDateFromTimeStamp(int ts, int ms){
		if (ts == 0) ts = ms;
		java.util.Date time = new java.util.Date(Integer.valueOf(ts).longValue() * 1000);
		java.text.DateFormat df = DateFormat.getDateFormat(App.getContext());
		return df.format(time);
	}
	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * digits. It returns "" only if the MD5 algorithm is unavailable. ImageDownloader uses the
	 * result as cache file names.
	 */
	public final static String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
	            // Masking turns signed bytes into 0..255, so -1 gives "ff"; the loop below pads
	            // single digits, turning 0x0a's "a" into "0a".
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	/**
	 * Expects the activity to have a focused view, because the window token is taken from
	 * getCurrentFocus().
	 */
	public static void hideSoftKeyboard(Activity a) {
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(a.getCurrentFocus().getWindowToken(),0);
	}
	
	/**
	 * Title and text are string resource ids; the OK listener is empty because the dialog
	 * dismisses itself when the button is pressed.
	 */
	public static void showSimpleAlert(Activity a, int title, int text){
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public static void abrirURL(Activity a, String url){
		a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	/**
	 * Reads a whole raw resource as text in the default charset, in 1024-char chunks. The stream
	 * is closed in finally, and any exception yields "".
	 */
	public static String readRawString(int id){
		try{
			InputStream is = App.getContext().getResources().openRawResource(id);
		    Writer writer = new StringWriter();
		    char[] buffer = new char[1024];
		    try {
		        Reader reader = new BufferedReader(new InputStreamReader(is));
		        int n;
		        while ((n = reader.read(buffer)) != -1) {
		            writer.write(buffer, 0, n);
		        }
		    } finally {
		        is.close();
		    }
		    return writer.toString();	
		}
		catch (Exception e){
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Uppercases only the first character, with the default locale; an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String capitalizeFirst(String str){
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}
	/**
	 * Registers a receiver for the "SMS_SENT" action before sending, so the PendingIntent fired
	 * with the send result is caught. The receiver then toasts a message chosen from the result
	 * code. A code not listed in the switch produces an empty toast.
	 */
	public static void sendMessageWithToast(final Activity activity, String target, String message){
		String SENT = "SMS_SENT";
		SmsManager sms = SmsManager.getDefault();
		PendingIntent sentPI = PendingIntent.getBroadcast(App.getContext(), 0, new Intent(SENT), 0);
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregisters on the first report it receives, so each receiver handles a single
				// result and does not stay attached to the activity.
				activity.unregisterReceiver(this);
				String txt = "";
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					txt = App.getContext().getString(R.string.sos_sent);
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					txt = App.getContext().getString(R.string.failed_to_send_sms);
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					txt = App.getContext().getString(R.string.no_service);
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					txt = App.getContext().getString(R.string.failed_to_send_sms);
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					txt = App.getContext().getString(R.string.no_service);
					break;
				}
				final String toaster = txt;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, toaster, Toast.LENGTH_SHORT).show();		
					}
				});
			}
		}, new IntentFilter(SENT));
		// No delivery intent is passed, so only the sent stage is reported back.
		sms.sendTextMessage(target, null, message, sentPI, null);
	}
}
