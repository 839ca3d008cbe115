/*
 * Binder contract for one VPN profile, with getters, setters and flags reachable across processes.
 * VpnProfileStub runs on the serving side: it turns each incoming transaction code into a call on
 * its abstract methods and writes the result back. VpnProfileProxy runs on the calling side: it
 * packs each method into a Parcel with the matching code and decodes the reply. Both sides must
 * agree on every code number and on the encoding. Booleans travel as int 1 or 0, strings as
 * strings, and the optional Intent as a presence flag followed by its parcel. Every request
 * carries the interface token first, and every reply starts with the exception header.
 */
package unnamed;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface VpnProfile extends IInterface {
   
	String getName() throws RemoteException;
	boolean setName(String name) throws RemoteException;
	
	String getServer() throws RemoteException;
	boolean setServer(String server) throws RemoteException;
	
	String getUsername() throws RemoteException;
	boolean setUsername(String username) throws RemoteException;
	
	boolean isEnabled() throws RemoteException;
	
	boolean setCertificate(String fname) throws RemoteException;
	
	boolean isAutoReconnect() throws RemoteException;
	
	boolean setDnsServer(String server) throws RemoteException;
	
	int getPort() throws RemoteException;
	
	boolean isSplitTunnel() throws RemoteException;
	
	boolean isRemembered() throws RemoteException;
	
	boolean isUdpEnabled() throws RemoteException;
	
	boolean isAdvanced() throws RemoteException;
	
	Intent getConfigIntent() throws RemoteException;
	
	boolean isLocked() throws RemoteException;
	
	String getType() throws RemoteException;
	
	public static abstract class VpnProfileStub extends Binder implements VpnProfile {

		public VpnProfileStub() {
			// Registering this object under the descriptor lets queryLocalInterface with the same
			// string return it within the same process. That is how the callback and service stubs
			// here avoid wrapping a local profile in a proxy.
			attachInterface(this, "it.valrevan.vpnclient.aidl.IVpnProfile");
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			// A single local is reused by every setter case, each of which reads exactly one
			// string argument.
			String arg0;
			switch (code) {
			case 1:
				// This checks that the caller wrote the same descriptor token first, as the
				// proxy's writeInterfaceToken does; a mismatch throws instead of calling the
				// method.
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				String name = getName();
				// The exception header must be written before the value, because the proxy calls
				// readException before reading anything else; reversing the order would make the
				// proxy misread the reply.
				reply.writeNoException();
				reply.writeString(name);
				return true;
				
			case 2:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				String server = getServer();
				reply.writeNoException();
				reply.writeString(server);
				return true;
				 
			case 3:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				String username = getUsername();
				reply.writeNoException();
				reply.writeString(username);
				return true;
				
			case 4:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				arg0 = data.readString();
				boolean setNameSuccess = setName(arg0);
				reply.writeNoException();
				// Any nonzero int reads back as true on the proxy side, so 1 and 0 are enough.
				reply.writeInt(setNameSuccess ? 1 : 0);
				return true;
				
			case 5:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				arg0 = data.readString();
				boolean setServerSuccess = setServer(arg0);
				reply.writeNoException();
				reply.writeInt(setServerSuccess ? 1 : 0);
				return true;
				
			case 6:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				arg0 = data.readString();
				boolean setUsernameSuccess = setUsername(arg0);
				reply.writeNoException();
				reply.writeInt(setUsernameSuccess ? 1 : 0);
				return true;
				
			case 7:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				arg0 = data.readString();
				boolean setCertSuccess = setCertificate(arg0);
				reply.writeNoException();
				reply.writeInt(setCertSuccess ? 1 : 0);
				return true;
				
			case 8:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				arg0 = data.readString();
				boolean setDnsSuccess =	setDnsServer(arg0);
				reply.writeNoException();
				reply.writeInt(setDnsSuccess ? 1 : 0);
				return true;
				
			case 9:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				boolean enabled = isEnabled();
				reply.writeNoException();
				reply.writeInt(enabled ? 1 : 0);
				return true;
				
			case 10:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				boolean autoReconnect = isAutoReconnect();
				reply.writeNoException();
				reply.writeInt(autoReconnect ? 1 : 0);
				return true;
				
			case 11:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				int port = getPort();
				reply.writeNoException();
				// The port is passed through as a raw int with no range check, so the caller gets
				// exactly what getPort returned.
				reply.writeInt(port);
				return true;
				
			case 12:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				boolean splitTunnel = isSplitTunnel();
				reply.writeNoException();
				reply.writeInt(splitTunnel ? 1 : 0);
				return true;
				
			case 13:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				boolean remembered = isRemembered();
				reply.writeNoException();
				reply.writeInt(remembered ? 1 : 0);
				return true;
			
			case 14:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				boolean udpEnabled = isUdpEnabled();
				reply.writeNoException();
				reply.writeInt(udpEnabled ? 1 : 0);
				return true;
			case 15: 
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				boolean isAdvanced = isAdvanced();
				reply.writeNoException();
				reply.writeInt(isAdvanced ? 1 : 0);
				return true;
				
			case 16:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				Intent configIntent = getConfigIntent();
				reply.writeNoException();
				
				// A null Intent cannot be parceled directly, so a 1 or 0 flag tells the proxy
				// whether an Intent body follows.
				if (configIntent != null) {
					reply.writeInt(1);
					// PARCELABLE_WRITE_RETURN_VALUE marks the Intent as a method result rather
					// than an argument.
					configIntent.writeToParcel(reply, 
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0); 
				}
				
				return true;
				
			case 17:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				boolean locked = isLocked();
				reply.writeNoException();
				reply.writeInt(locked ? 1 : 0);
				return true;
				
			case 18:
				data.enforceInterface("it.valrevan.vpnclient.aidl.IVpnProfile");
				String type = getType();
				reply.writeNoException();
				reply.writeString(type);
				return true;
			// Descriptor queries are answered without enforceInterface, since the caller sends no
			// token for this built-in code.
			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString("it.valrevan.vpnclient.aidl.IVpnProfile");
				return true;
			}
			// Any unlisted code goes to Binder's default handling, which covers the other built-in
			// codes and returns false for unknown ones.
			return super.onTransact(code, data, reply, flags);
		}
		
		
		/**
		 * Each method follows the same pattern. It obtains a request and a reply parcel, writes
		 * the token and any argument, then calls transact with the stub's code. It rethrows any
		 * remote exception through readException, decodes the value, and recycles both parcels in
		 * finally.
		 */
		static final class VpnProfileProxy implements VpnProfile {
			
			/**
			 * This is set once by the constructor and never changes. Every transaction and
			 * asBinder use it.
			 */
			private IBinder remote;
			
			VpnProfileProxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public final String getName() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					// Flags of 0 make this a blocking two-way call, so the reply is filled in
					// before transact returns.
					remote.transact(1, data, reply, 0);
					// This rethrows an exception the serving side reported, so a failed call never
					// returns a misread value.
					reply.readException();
					return reply.readString();
				} finally {
					// Recycling sits in finally so both parcels go back to the pool even when
					// transact or readException throws.
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final boolean setName(String name) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					data.writeString(name);
					// Code 4 must match the stub's setName case. Sending 5 would call setServer on
					// the other side.
					remote.transact(4, data, reply, 0);
					reply.readException();
					// Any nonzero reply is treated as success, which matches the stub's 1 or 0
					// encoding.
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final IBinder asBinder() {
				// This returns the wrapped remote binder, not the proxy, so passing this object on
				// to another call hands over the original binder.
				return this.remote;
			}
			
			@Override
			public final String getServer() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					// Code 2 maps to getServer in the stub, not to the second-declared method.
					remote.transact(2, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final boolean setServer(String server) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					data.writeString(server);
					remote.transact(5, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final String getUsername() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					remote.transact(3, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final boolean setUsername(String username) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					data.writeString(username);
					remote.transact(6, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final boolean isEnabled() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					// Code 9 is isEnabled, the first of the flag queries the stub answers after
					// the setters.
					remote.transact(9, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			
			@Override
			public final boolean setCertificate(String fileName) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					data.writeString(fileName);
					// Code 7 is the stub's setCertificate case. The file name string is sent
					// as-is.
					remote.transact(7, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			
			@Override
			public final boolean isAutoReconnect() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					remote.transact(10, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			
			@Override
			public final boolean setDnsServer(String dnsServer) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					data.writeString(dnsServer);
					// Code 8 maps to setDnsServer in the stub.
					remote.transact(8, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			
			@Override
			public final int getPort() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					remote.transact(11, data, reply, 0);
					reply.readException();
					// The port is returned unchanged, with no boolean conversion, unlike the
					// neighbouring flag calls.
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			
			@Override
			public final boolean isSplitTunnel() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					remote.transact(12, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			
			@Override
			public final boolean isRemembered() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					remote.transact(13, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			
			@Override
			public final boolean isUdpEnabled() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					remote.transact(14, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			
			@Override
			public final boolean isAdvanced() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					remote.transact(15, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			
			@Override
			public final Intent getConfigIntent() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					remote.transact(16, data, reply, 0);
					reply.readException();
					
					// This reads the presence flag the stub wrote. A 0 means the serving side
					// returned null, so no Intent body is read.
					if (reply.readInt() != 0) {
						// Intent.CREATOR rebuilds a fresh Intent from the bytes that follow the
						// flag in the reply.
						return Intent.CREATOR.createFromParcel(reply);
					} else {
						return null;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			
			@Override
			public final boolean isLocked() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					remote.transact(17, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			
			@Override
			public final String getType() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.valrevan.vpnclient.aidl.IVpnProfile");
					remote.transact(18, data, reply, 0);
					reply.readException();
					// Code 18 is the last one the stub handles. The type comes back as a string
					// that may be null.
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
		}
	}
}
