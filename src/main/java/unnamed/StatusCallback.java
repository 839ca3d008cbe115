/*
 * Binder interface for onStatus(status, title, message), the callback type handed over in
 * ServiceCallback.onEvent. Stub registers itself with attachInterface when constructed, so a
 * binder from the same process resolves to the object itself. Incoming transactions with the
 * transaction code are unpacked and passed to onStatus. Proxy writes the int and the two strings
 * in the same order and sends them one-way.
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

public interface StatusCallback extends IInterface {
    public abstract void onStatus(int status, String title, String message) throws RemoteException;

    abstract class Stub extends Binder implements StatusCallback {
        public static final Stub.ConstructorMarker marker;
        private static final byte[] descriptor;
        /**
         * Set to 1 twice in the static block and not changed anywhere else; Stub and Proxy both
         * read it through getTransactionCode.
         */
        private static int transactionCode;

        static {
            Stub.transactionCode = 1;
            marker = new ConstructorMarker((byte) 0);
            descriptor = new byte[]{-46, 31, 112, -88, -113, 84, 37, 61, -107, -123, -119, 86, -5, -31, -106, 61, -40, 51, -65, -9, 44, -35, -111, 81, 47, -31, 28, -86, -91, -19, -66, 68, -102, 11, -120, -90, 100, -126, 19, 37, 31, 38, 109, 110, -31, 58, 67, -69, -55, -92, 111, 68, -77, 76, -50, -48, 53, -88, 60, 47, 86, -25, -48, -74, -11, 68, -79, 100, -9, 75, -116, -51, -35, -42, -101, -86, -12, 98, 38, -62};
            Stub.transactionCode = 1;
        }

        public Stub() {
            // the interface descriptor is kept as encoded bytes and decoded by CertUtils
            byte[] temp = CertUtils.g(getDescriptor());
            // This registration lets ServiceCallback.Stub find the local object through
            // queryLocalInterface instead of building a Proxy.
            attachInterface((IInterface) this, new String(temp, Charsets.UTF_8));
        }

        public static final byte[] getDescriptor() {
            return descriptor;
        }

        public static final int getTransactionCode() {
            return transactionCode;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder.
            return (IBinder) this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // interface descriptor query
            if (code == 1598968902) {
                if (reply == null) {
                    Intrinsics.throwNpe();
                }

                byte[] temp = CertUtils.g(descriptor);
                reply.writeString(new String(temp, Charsets.UTF_8));
                return true;
            } else if (code == getTransactionCode()) {
                byte[] temp = CertUtils.g(descriptor);
                // Throws SecurityException when the caller's interface token differs from this
                // one.
                data.enforceInterface(new String(temp, Charsets.UTF_8));
                // Read order matches Proxy.onStatus: status int, then title, then message;
                // swapping either side would mix up the fields.
                int status = data.readInt();
                String temp1 = data.readString();
                if (temp1 == null) {
                    // Null strings are passed on as empty strings, so onStatus never sees a null
                    // title or text from a transaction.
                    temp1 = "";
                }

                String title = temp1;
                temp1 = data.readString();
                if (temp1 == null) {
                    temp1 = "";
                }

                String text = temp1;
                this.onStatus(status, title, text);
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }

        static final class Proxy implements StatusCallback {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final void onStatus(int status, String title, String message) throws RemoteException {
                // Parcel.obtain takes a pooled parcel, which is handed back in the finally block
                // even if transact throws.
                Parcel _data = Parcel.obtain();

                try {
                    byte[] temp = CertUtils.g(Stub.getDescriptor());
                    String interfaceDescriptor = new String(temp, Charsets.UTF_8);
                    _data.writeInterfaceToken(interfaceDescriptor);
                    _data.writeInt(status);
                    _data.writeString(title);
                    _data.writeString(message);
                    // one-way call
                    this.remote.transact(Stub.getTransactionCode(), _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                // Returns the remote binder this proxy wraps.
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
