/*
 * Binder interface for a one-method callback, onEvent(id, eventName, StatusCallback). Stub
 * receives transactions: code 1 unpacks a long, a string and a binder, turns the binder into a
 * StatusCallback and calls onEvent. Proxy packs the same fields in the same order and sends them
 * as a one-way transaction. Both sides form the interface token by passing the descriptor bytes
 * through CertUtils.g and reading the result as UTF-8, so sender and receiver must hold the same
 * bytes.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import it.valrevan.certutils.CertUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public interface ServiceCallback extends IInterface {
    public abstract void onEvent(long id, String eventName, StatusCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ServiceCallback {
        public static final Stub.ConstructorMarker marker = new Stub.ConstructorMarker((byte) 0);
        private static final byte[] descriptor = new byte[]{-117, -31, -78, -21, -1, -34, -47, 91, 82, 53, -71, 64, 6, -25, -127, -97, 13, 111, -64, 55, 64, 24, -108, -10, 3, 109, 94, 65, -107, 108, 4, -111, 38, 55, -47, 16, -112, -38, -128, -52, 15, 82, -38, 28, 20, 125, 32, 28, -60, 21, -89, 91, -108, -31, -119, 49, 119, -2, 35, 1, 3, -91, -11, -99};

        public static final byte[] getDescriptor() {
            return descriptor;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only code 1 carries onEvent; any other code besides the descriptor query goes to
            // Binder's default handling.
            if (code != 1) {
                // interface descriptor query
                if (code == 1598968902) {
                    if (reply == null) {
                        Intrinsics.throwNpe();
                    }

                    // The reply string is the descriptor bytes passed through CertUtils.g and read
                    // as UTF-8, the same token Proxy writes.
                    byte[] temp = CertUtils.g(descriptor);
                    reply.writeString(new String(temp, Charsets.UTF_8));
                    return true;
                } else {
                    return super.onTransact(code, data, reply, flags);
                }
            } else {
                byte[] temp = CertUtils.g(descriptor);
                // enforceInterface throws SecurityException when the caller's token differs from
                // this one, so onEvent never runs for a mismatched peer.
                data.enforceInterface(new String(temp, Charsets.UTF_8));
                // Fields are read in the order Proxy.onEvent writes them: long, string, then
                // binder; changing either side alone would misread the parcel.
                long id = data.readLong();
                String temp2 = data.readString();
                // A null string arrives as an empty event name, so onEvent never receives null for
                // it.
                if (temp2 == null) {
                    temp2 = "";
                }

                String eventName = temp2;
                IBinder binder = data.readStrongBinder();
                StatusCallback callback;
                // A null binder leaves callback null, which then reaches Intrinsics.throwNpe
                // before onEvent runs.
                if (binder == null) {
                    callback = null;
                } else {
                    // use the local object when in the same process, else a proxy
                    byte[] callbackDescriptor = CertUtils.g(StatusCallback.Stub.getDescriptor());
                    IInterface local = binder.queryLocalInterface(new String(callbackDescriptor, Charsets.UTF_8));
                    // A callback living in this process resolves to its own object through
                    // queryLocalInterface. Any other binder gets wrapped in a Proxy, so onStatus
                    // calls become transactions.
                    callback = (StatusCallback) (local == null || !(local instanceof StatusCallback) ? new StatusCallback.Stub.Proxy(binder) : local);
                }
                if (callback == null) {
                    Intrinsics.throwNpe();
                }

                // Returns true without writing a reply.
                this.onEvent(id, eventName, callback);
                return true;
            }
        }

        /**
         * Client side: each onEvent call is sent as transaction 1 on the remote binder.
         */
        static final class Proxy implements ServiceCallback {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final void onEvent(long id, String name, StatusCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    byte[] temp = CertUtils.g(Stub.getDescriptor());
                    String interfaceDescriptor = new String(temp, Charsets.UTF_8);
                    _data.writeInterfaceToken(interfaceDescriptor);
                    _data.writeLong(id);
                    _data.writeString(name);
                    // callback must be non-null, since its binder is what the receiver uses to
                    // call back.
                    _data.writeStrongBinder(callback.asBinder());
                    // one-way call
                    this.remote.transact(1, _data, null, 1);
                } finally {
                    // The parcel goes back to the pool even when transact throws.
                    _data.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                // Returns the remote binder this proxy wraps, not a local object.
                return this.remote;
            }
        }

        public static final class ConstructorMarker {
            private ConstructorMarker() {
            }

            public ConstructorMarker(byte unused) {
                this();
            }
        }
    }
}
