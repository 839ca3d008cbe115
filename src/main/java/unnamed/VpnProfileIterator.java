/*
 * Binder contract for walking a set of profiles remotely. The stub answers code 1 with hasNext as
 * int 1 or 0, and answers code 2 by writing the next profile's binder. Callers therefore receive a
 * live profile object to query further, not a copy of its fields.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface VpnProfileIterator extends IInterface {
	
	boolean hasNext();
	
	VpnProfile next();
	
	public abstract static class VpnProfileIteratorStub extends Binder implements VpnProfileIterator {
		
		public VpnProfileIteratorStub() {
			// The descriptor differs from the profile's, so the token checks in onTransact reject
			// calls meant for another interface.
			attachInterface(this, "it.valrevan.vpnclient.aidl.IVpnProfileIterator");
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case 1:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfileIterator");
				boolean hasNext = this.hasNext();
				reply.writeNoException();
				reply.writeInt(hasNext ? 1 : 0);
				return true;
				
			case 2:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfileIterator");
				VpnProfile profile = this.next();
				reply.writeNoException();
				// A null profile is sent as a null binder, so a caller reading this reply has to
				// handle a missing profile.
				reply.writeStrongBinder(profile != null ? profile.asBinder() : null);
				return true;
				
			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString("it.valrevan.vpnclient.aidl.IVpnProfileIterator");
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
		
	}
	
}
