/*
 * Starts a parameterless AsyncTask with plain execute before Honeycomb and on THREAD_POOL_EXECUTOR
 * from Honeycomb on, then returns the same task for chaining.
 */
package cn.cydevex.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

/**
 * 在新版安卓上使用THREAD_POOL_EXECUTOR执行
 *
 */
public abstract class SimpleAsyncTask extends AsyncTask<Void, Void, Void> {
	@SuppressLint("NewApi")
	public SimpleAsyncTask execute() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            super.execute();
        }else{
        	super.executeOnExecutor(THREAD_POOL_EXECUTOR);
        }
        
        return this;
    }
}
