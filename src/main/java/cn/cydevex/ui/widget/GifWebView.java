/*
 * A WebView with a transparent background that shows one image by wrapping its path in a small
 * HTML page.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class GifWebView extends WebView {

	public GifWebView(Context context) {
		this(context, null);
	}
	
	public GifWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setBackgroundColor(0);
	}
	
	public void setGifPath(String path) {
		if(path == null) {
			// A null path clears the view with an empty page.
			loadData("", "text/html", null);
		}
		else {
			String data = "<html><head><style type='text/css'>"
					+ "body{margin:0;text-align:center;}"
					+ "img{max-width:100%;}"
					+ "</style>"
					+ "</head>"
					+ "<body>" 
					+ "<img src='" 
					+ path+"'/></body></html>";
			// An assets base URL lets a relative path resolve inside the app's assets. The image
			// is centered and shrunk to the page width.
			loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
		}
	}
}
