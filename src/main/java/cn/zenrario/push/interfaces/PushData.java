/*
 * Parcelable wrapper that carries one protobuf Talk message across the binder as its serialized
 * bytes.
 */
package cn.zenrario.push.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.InvalidProtocolBufferException;

import pushproto.Push;

public class PushData implements Parcelable{
	Push.Talk mData;

	public PushData(Push.Talk data) {
		mData = data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		byte[] buffer = mData.toByteArray();
		// Writes the length first so createFromParcel can size its buffer before readByteArray,
		// which needs an array of exactly the stored length.
		dest.writeInt(buffer.length);
		dest.writeByteArray(buffer);
	}

	public static final Parcelable.Creator<PushData> CREATOR = new Parcelable.Creator<PushData>() {

		@Override
		public PushData createFromParcel(Parcel source) {
			int len = source.readInt();
			byte[] buffer = new byte[len];
			source.readByteArray(buffer);
			PushData data = null;
			try {
				data = new PushData(Push.Talk.parseFrom(buffer));
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				// Unparseable bytes yield a PushData whose getData returns null rather than
				// failing the transaction.
				data = new PushData(null);
			}
			return data;
		}

		@Override
		public PushData[] newArray(int size) {
			return new PushData[size];
		}
	};
	
	public Push.Talk getData(){
		return mData;
	}

}
