/*
 * One-way notification channel that tells a registered client about a profile. The stub decodes
 * code 1 by turning the sent binder into a local VpnProfile or a profile proxy, then calls
 * onProfileStatus. The proxy sends the profile's binder with FLAG_ONEWAY and no reply parcel, so
 * the sender does not wait for the client.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface VpnServiceStatusCallback extends IInterface {
	
	void onProfileStatus(VpnProfile profile) throws RemoteException;
	
	public abstract static class VpnServiceStatusCallbackStub extends Binder implements VpnServiceStatusCallback {
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case 1:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnServiceStatusCallback");
				IBinder obj = data.readStrongBinder();
				VpnProfile profile = null;
				if (obj != null) {
					IInterface tmp = obj.queryLocalInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
					if (tmp != null && tmp instanceof VpnProfile) {
						profile = (VpnProfile)tmp;
					} else {
						profile = new VpnProfile.VpnProfileStub.VpnProfileProxy(obj);
					}
				}
				this.onProfileStatus(profile);
				// No exception header is written, since the proxy sends this code one-way and
				// reads no reply.
				return true;
		
			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString("it.valrevan.vpnclient.aidl.IVpnServiceStatusCallback");
				return true;
			}
			
			return super.onTransact(code, data, reply, flags);
		}
			
		
		static final class VpnServiceStatusCallbackProxy implements VpnServiceStatusCallback {
			private IBinder remote;
			
			VpnServiceStatusCallbackProxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public final void onProfileStatus(VpnProfile profile) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnServiceStatusCallback");
					data.writeStrongBinder(profile != null ? profile.asBinder() : null);
					// FLAG_ONEWAY returns without waiting for the client, so no reply parcel or
					// readException is needed.
					remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
				}finally{
					// Only the request parcel was obtained, so it is the only one recycled.
					data.recycle();
				}
			
			}
			
			@Override
			public final IBinder asBinder() {
				return remote;
			}
		}
	}
}
