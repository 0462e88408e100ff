/*
 * Hand-written Binder interface through which the app process starts, stops, queries and feeds the
 * push service. Stub is the service-side base: onTransact unpacks each transaction code and calls
 * the matching method. asInterface gives callers either the local Stub or a Proxy that writes the
 * same Parcel layout the Stub reads. Both sides share DESCRIPTOR, which every request carries as
 * its interface token.
 */
package cn.zenrario.push.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 与app进程进行通信
 */
public interface PushCommand extends IInterface{
	
public static abstract class Stub extends Binder implements PushCommand{

	private static final String DESCRIPTOR = "cn.zenrario.push.interfaces.PushCommand" ;
	/**
	 * FIRST_CALL_TRANSACTION is 1, so the four codes run 1 to 4 with no gaps and stay in the range
	 * reserved for user calls.
	 */
	static final int TRANSACTION_start = 1;
	static final int TRANSACTION_stop = Binder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_sendMessage = Binder.FIRST_CALL_TRANSACTION + 2;
	static final int TRANSACTION_hasStarted = Binder.FIRST_CALL_TRANSACTION + 3;

	public Stub()
	{
		// Registers this object under DESCRIPTOR so queryLocalInterface in the same process
		// returns it directly.
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * 将binder对象转换成应用程序需要的类型，如果是同一进程，
	 * 直接返回，如果不是，返回代理
	 */
	public static PushCommand asInterface( IBinder obj )
	{
		if(obj == null)
		{
			return null;
		}
		IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
		// Same-process callers get the Stub itself and skip parceling; others get a Proxy around
		// the remote binder.
		if(iface != null && iface instanceof PushCommand)
		{
			return (PushCommand)iface;
		}
		else
		{
			return new PushCommand.Stub.Proxy(obj);
		}
	}

	@Override
	public IBinder asBinder()
	{
		return this;
	}

	@Override
	public boolean onTransact( int code , Parcel data , Parcel reply , int arg3 )
			throws RemoteException
	{
		switch (code)
		{
		case INTERFACE_TRANSACTION:
		{
			// Answers the descriptor query the framework uses to identify the interface.
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case TRANSACTION_start:
		{
			 // enforceInterface throws if the caller's token does not match DESCRIPTOR.
			 data.enforceInterface(DESCRIPTOR);
			 this.start();
			 reply.writeNoException();
			return true;
		}
		case TRANSACTION_stop:
		{
			 data.enforceInterface(DESCRIPTOR);
			 this.stop();
			 reply.writeNoException();
			return true;
		}
		case TRANSACTION_sendMessage:
		{
			 data.enforceInterface(DESCRIPTOR);
			 PushData arg0 = null;
			 // Reads the presence flag the Proxy writes first: 0 means the caller passed a null
			 // PushData.
			 if(data.readInt() != 0){
				 arg0 = PushData.CREATOR.createFromParcel(data);
			 }
			 boolean _result = this.sendMessage(arg0);
			 reply.writeNoException();
			 // Booleans travel as an int after the no-exception header, 1 for true and 0 for
			 // false.
			 reply.writeInt(_result ? 1 : 0);
			 return true;
		}
		case TRANSACTION_hasStarted:{
			data.enforceInterface(DESCRIPTOR);
			 boolean _result = this.hasStarted();
			 reply.writeNoException();
			 reply.writeInt(_result ? 1 : 0);
			 return true;
		}
		}
		// Codes not handled above fall through to Binder's default handling.
		return super.onTransact(code, data, reply, arg3);
	}
	
	private static class Proxy implements PushCommand{
		private IBinder mRemote;

		Proxy( IBinder remote )
		{
			mRemote = remote;
		}

		@Override
		public IBinder asBinder()
		{
			return mRemote;
		}

		public String getInterfaceDescriptor()
		{
			return DESCRIPTOR;
		}

		@Override
		public void start() throws RemoteException {
			Parcel _data = Parcel.obtain();
			Parcel _reply = Parcel.obtain();

			try
			{
				_data.writeInterfaceToken(DESCRIPTOR);
				mRemote.transact(TRANSACTION_start, _data, _reply, 0);
				// Rethrows any exception the remote side recorded in the reply.
				_reply.readException();
			}
			finally
			{
				// Parcels come from a pool and are recycled in finally even when transact throws.
				_reply.recycle();
				_data.recycle();
			}
		}

		@Override
		public void stop() throws RemoteException {
			Parcel _data = Parcel.obtain();
			Parcel _reply = Parcel.obtain();

			try
			{
				_data.writeInterfaceToken(DESCRIPTOR);
				mRemote.transact(TRANSACTION_stop, _data, _reply, 0);
				_reply.readException();
			}
			finally
			{
				_reply.recycle();
				_data.recycle();
			}
		}

		@Override
		public boolean sendMessage(PushData data) throws RemoteException {
			Parcel _data = Parcel.obtain();
			Parcel _reply = Parcel.obtain();

			try
			{
				_data.writeInterfaceToken(DESCRIPTOR);
				if(data != null){
					_data.writeInt(1);
					data.writeToParcel(_data, 0);
				}else{
					_data.writeInt(0);
				}
				mRemote.transact(TRANSACTION_sendMessage, _data, _reply, 0);
				_reply.readException();
				// Read order must mirror the Stub: exception header first, then the result int.
				return (0 != _reply.readInt());
			}
			finally
			{
				_reply.recycle();
				_data.recycle();
			}
		}

		@Override
		public boolean hasStarted() throws RemoteException {
			boolean _result=false;
			Parcel _data = Parcel.obtain();
			Parcel _reply = Parcel.obtain();
			try
			{
				_data.writeInterfaceToken(DESCRIPTOR);
				mRemote.transact(TRANSACTION_hasStarted, _data, _reply, 0);
				_reply.readException();
				_result = (0 != _reply.readInt());
			}
			finally
			{
				_reply.recycle();
				_data.recycle();
			}
			return _result;
		}
		
	}
}

	boolean hasStarted() throws RemoteException;
	/**
	 * 启动push功能
	 * @throws RemoteException
	 */
	void start() throws RemoteException;
	void stop() throws RemoteException;
	
	/**
	 * app发送消息到push服务器
	 * @param data
	 * @throws RemoteException
	 */
	boolean sendMessage(PushData data) throws RemoteException;
}
