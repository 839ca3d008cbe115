/*
 * Binder contract for the top-level VPN service: counts, status, a launch Intent, stopping,
 * callback registration and profile lookup. VpnServiceStub decodes codes 1–10 into calls on its
 * abstract methods and writes results using the same conventions as the profile stub. These are
 * the exception header first, booleans as 1 or 0, and a presence flag before the optional Intent.
 * Profiles and iterators go back as binders, so callers reach them through further transactions.
 * Incoming callback binders become either the local callback object or a proxy.
 */
package unnamed;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface VpnService2 extends IInterface {
	
	int getActiveCount();
	
	String getStatus();
	
	Intent getLaunchIntent();
	
	boolean isRunning();
	
	void registerStatusCallback(VpnServiceStatusCallback callback);
	
	void stop();
	
	VpnProfileIterator getAllProfiles();
	
	VpnProfile getProfile(String name, String group);
	
	VpnProfileIterator getProfilesFor(String server);
	
	VpnProfileIterator findProfiles(String regularExpr);
	
	public static abstract class VpnServiceStub extends Binder implements VpnService2 {
		
		public VpnServiceStub() {
			attachInterface(this, "it.valrevan.vpnclient.aidl.IVpnService");
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
	
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			// These locals are shared by several cases, so each case assigns them before use.
			IBinder obj;
			String name;
			String group;
			VpnProfileIterator iter;
			
			switch(code) {
			case 1:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnService");
				int activeCount = this.getActiveCount();
				reply.writeNoException();
				reply.writeInt(activeCount);
				return true;
				
			case 2:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnService");
				String status = this.getStatus();
				reply.writeNoException();
				reply.writeString(status);
				return true;
				
			case 3:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnService");
				Intent launchIntent = this.getLaunchIntent();
				reply.writeNoException();
				
				// The 1 or 0 presence flag lets the reader tell a null launch Intent from an
				// encoded one.
				if (launchIntent != null) {
					reply.writeInt(1);
					launchIntent.writeToParcel(reply, 
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				
				return true;
				
			case 4:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnService");
				boolean running = this.isRunning();
				reply.writeNoException();
				reply.writeInt(running ? 1 : 0);
				return true;
				
			case 5:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnService");
				// The binder is resolved before registration. A local object found under the
				// callback descriptor is used directly, and any other non-null binder is wrapped
				// in a proxy so calls to it cross the process boundary.
				obj = data.readStrongBinder();
				VpnServiceStatusCallback callback = null;
				if (obj != null) {
					IInterface tmp = obj.queryLocalInterface("it.valrevan.vpnclient.aidl.IVpnServiceStatusCallback");
					if (tmp != null && tmp instanceof VpnServiceStatusCallback) {
						callback = (VpnServiceStatusCallback)tmp;
					} else {
						callback = new VpnServiceStatusCallback.VpnServiceStatusCallbackStub.VpnServiceStatusCallbackProxy(obj);
					}
				}
				
				// A null binder leaves callback null, and that null is passed on to
				// registerStatusCallback.
				registerStatusCallback(callback);
				reply.writeNoException();
				return true;
				
			case 6:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnService");
				// stop has no result, so the reply holds only the exception header.
				this.stop();
				reply.writeNoException();
				return true;
				
			case 7:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnService");
				iter = this.getAllProfiles();
				reply.writeNoException();
				reply.writeStrongBinder(iter != null ? iter.asBinder() : null);
				return true;
				
			case 8:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnService");
				// The name is read before the group, so a caller must write them in that order
				// even though the group may be null.
				name = data.readString();
				group = data.readString();
				
				VpnProfile profile = this.getProfile(name, group);
				reply.writeNoException();
				reply.writeStrongBinder(profile != null ? profile.asBinder() : null);
				return true;
				
			case 9:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnService");
				
				// The server string is read inline and passed to getProfilesFor as-is.
				iter = this.getProfilesFor(data.readString());
				reply.writeNoException();
				reply.writeStrongBinder(iter != null ? iter.asBinder() : null);
				return true;
				
			case 10:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnService");
				// The pattern string is forwarded untouched, so findProfiles receives it exactly
				// as the caller wrote it.
				iter = this.findProfiles(data.readString());
				reply.writeNoException();
				reply.writeStrongBinder(iter != null ? iter.asBinder() : null);
				return true;
				
			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString("it.valrevan.vpnclient.aidl.IVpnService");
				return true;
			}
			
			return super.onTransact(code, data, reply, flags);
		}
		
	}
	
}
