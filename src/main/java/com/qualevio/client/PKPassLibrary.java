/*
 * Wraps a bound remote pass service so callers can fetch, add, check and remove passes through its
 * Binder interface. The constructor only stores the Context. Binding happens inside
 * IsPassLibraryAvailable, which each pass operation calls first. The shared mPassService reference
 * is set and cleared by the connection callbacks on their own schedule. An operation forwards to
 * the service only when that reference is already set; otherwise it throws RemoteException.
 */
package com.qualevio.client;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.qualevio.service.aidl.PKPass;
import com.qualevio.service.aidl.passService;

@SuppressLint("NewApi")
public class PKPassLibrary {
	private final String TAG="PKPassLibrary";
	private Context context=null;
	private passService mPassService=null;
	public PKPassLibrary(Context context){
		this.context=context;
	}
	
	private ServiceConnection mConnection=new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log("onServiceConnected");
			// Binding completes asynchronously, so mPassService stays null until this callback
			// runs, and it goes back to null on disconnect. Until then each pass operation throws
			// RemoteException.
			mPassService=passService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log("onServiceDisconnected");
			mPassService=null;
		}
		
	};
	
	/**
	 * Returns true or throws RemoteException, never false. It throws when no service resolves for
	 * the action or when bindService refuses. Each call issues a fresh bind with the same
	 * connection object.
	 */
	@SuppressLint("NewApi")
	public boolean IsPassLibraryAvailable() throws RemoteException{
		Intent intent=new Intent("start.com.xiong.service.pkpassService");
		// Android 5 and later refuse an implicit service Intent: bind to the package that answers.
		ResolveInfo info=context.getPackageManager().resolveService(intent, 0);
		boolean ret=info!=null&&context.bindService(intent.setPackage(info.serviceInfo.packageName), mConnection, Context.BIND_AUTO_CREATE);
		if(!ret){
			throw new RemoteException("未绑定到相应passbook服务！");
		}
		return true;
	}
	/**
	 * Releases the binding made through mConnection; Android throws IllegalArgumentException if
	 * that connection was never bound.
	 */
	public void unbindPassService() throws RemoteException{
		context.unbindService(mConnection);
	}
	/**
	 * Like the three methods below, this rebinds first and then needs mPassService already set by
	 * an earlier onServiceConnected. A call made before the connection arrives therefore throws
	 * RemoteException.
	 */
	public PKPass getPassWithTypeIdent(String typeIndentifer, String serialNum) throws RemoteException{
		if(IsPassLibraryAvailable()&&mPassService!=null){
			return mPassService.getPassWithTypeIdentifer(typeIndentifer, serialNum);
		}else{
			throw new RemoteException("未知错误！");
		}
	}
	public boolean addPkpass(PKPass pkpass) throws RemoteException{
		if(IsPassLibraryAvailable()&&mPassService!=null){
			return mPassService.addPKPass(pkpass);
		}else{
			throw new RemoteException("未知错误！");
		}
	}
	
	public boolean containPass(PKPass pkpass) throws RemoteException{
		if(IsPassLibraryAvailable()&&mPassService!=null){
			 return mPassService.containsPass(pkpass);
		}else
			throw new RemoteException("未知错误！");
	}
	public boolean removePass(PKPass pkpass)throws RemoteException{
		if(IsPassLibraryAvailable()&&mPassService!=null){
			return mPassService.removePass(pkpass);
		}else{
			throw new RemoteException("未知错误！");
		}
	}
	
	private void  Log(String message){
		Log.v(TAG, message);
	}
}
