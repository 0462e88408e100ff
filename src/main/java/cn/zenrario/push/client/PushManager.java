/*
 * Process-wide singleton that binds to PushService and drives it through the PushCommand binder,
 * remembering in the "push" preferences whether push should run. init must be called first, since
 * the other methods use sApp and sSp. start binds, onServiceConnected takes the binder and starts
 * the service, and stop stops it, stores false and unbinds.
 */
package cn.zenrario.push.client;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.zenrario.push.interfaces.PushCommand;
import cn.zenrario.push.interfaces.PushData;
import cn.zenrario.push.service.PushService;

import pushproto.Push;

public enum PushManager implements ServiceConnection {
	INSTANCE;
	
	public static final String SP_FILE = "push";
	public static final String SP_KEY_STATUS = "status";
			
	public static final String ACTION_START = "cn.zenrario.push.start";
	public static final String ACTION_STOP = "cn.zenrario.push.stop";
	public static final String ACTION_PAUSE = "cn.zenrario.push.pause";
	public static final String ACTION_RESUME = "cn.zenrario.push.resume";
	
	public static final String ACTION_PUSH = "cn.zenrario.push.push";
	public static final String ACTION_CLIENT_ID = "cn.zenrario.push.client_id";
	
	public static final String PARAM_DATA_TYPE = "dt";
	public static final String PARAM_DATA = "data";
	public static final String PARAM_MSG_ID = "msg_id";
	public static final String PARAM_CLIENT_ID = "client_id";
	
	public static final int kDataTypeSyncMessage = 1;
	public static final int kDataTypeNotifyMessage = 2;
	
	public static Application sApp;
	public static String sAppId;
	public static String sAppVer;
	
	/**
	 * Opened in init in private mode (0); its status flag decides whether init restarts push on
	 * launch.
	 */
	static SharedPreferences sSp;
	
	/**
	 * Set in onServiceConnected and cleared in stop; which branch start takes depends on it.
	 */
	PushCommand mPushCommand = null;
	
	public static void init(Application app, String appId, String version){
		sApp = app;
		sSp = app.getSharedPreferences(SP_FILE, 0);
		if(getStatusFromSp()){
			INSTANCE.start();
		}
		sAppId = appId;
		sAppVer = version;
	}
	
	
	public static boolean getStatusFromSp(){
		// Defaults to true, so push starts on the first init after install.
		return sSp.getBoolean(SP_KEY_STATUS, true);
	}
	
	public boolean start(){
		boolean ret = false;
		// With a binder, start only asks the service to start and returns whether that call
		// succeeded; without one it stores true and binds, returning the bind result, and
		// onServiceConnected then issues the remote start.
		if(hasStarted()){
			Log.i("push", "push has started");
		}else if(mPushCommand != null){
			try {
				mPushCommand.start();
				ret = true;
			} catch (RemoteException e) {
			}
		}else{
			sSp.edit().putBoolean(SP_KEY_STATUS, true).commit();
			ret =  sApp.bindService(new Intent(sApp, PushService.class), this, Context.BIND_AUTO_CREATE);
		}
		return ret;
	}
	
	public boolean stop(){
		boolean ret = false;
		do{
			// Returns false without touching preferences when no binder exists or the service
			// reports it is not running.
			if(!hasStarted()){
				break;
			}
			
			if(mPushCommand != null){
				try {
					mPushCommand.stop();
				} catch (RemoteException e) {
					e.printStackTrace();
				}catch(NullPointerException npe){
					npe.printStackTrace();
				}
			}
			
			sSp.edit().putBoolean(SP_KEY_STATUS, false).commit();
			sApp.unbindService(this);
			// Cleared so a later start binds again rather than reusing the released binder.
			mPushCommand = null;
			ret = true;
		}while(false);
		return ret;
	}
	
	public void sendMessage(Push.Talk data){
		if(mPushCommand != null && hasStarted()){
			try {
				mPushCommand.sendMessage(new PushData(data));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean hasStarted(){
		boolean ret = false;
		// Reports false when unbound or when the remote call fails.
		if(mPushCommand != null){
			try {
				ret = mPushCommand.hasStarted();
			} catch (RemoteException e) {
			}
		}
		return ret;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mPushCommand = PushCommand.Stub.asInterface(service);
		Log.i("push", "push service connected");
		
		try {
			mPushCommand.start();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.i("push", "push service disconnected");
		// Rebinds only if the service still reports started and init has run.
		if(hasStarted() && sApp != null){
			sApp.bindService(new Intent(sApp, PushService.class), this, Context.BIND_AUTO_CREATE);
		}
	}
}
