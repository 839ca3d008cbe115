/*
 * Drives AidlVpnService the way a client app's generated proxy would, by writing raw binder
 * transactions with codes and an interface token. The tests therefore fix the wire protocol rather
 * than a Java interface. Before each test the service is bound with the caller faked as the
 * package APP on uid 10123, and call() sends every request and checks the reply's exception
 * header. Profile handles and the list iterator come back as binders, which are called the same
 * way under their own descriptors. Connection tests wait on VpnClientService's state through the
 * shared host loop.
 */
package it.valrevan.aidl;

import static it.valrevan.aidl.AidlPermissionsTest.APP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import it.valrevan.vpnclient.R;
import it.valrevan.vpnservice.VpnClientService;
import it.valrevan.vpnservice.VpnTestCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;

import unnamed.ConnectionState.ConnectionStatus;
import unnamed.TestProfiles;
import unnamed.VpnSettings;

/** The API as another app uses it: bound, and called through its binder. */
public class AidlVpnServiceTest extends VpnTestCase {
    /**
     * Interface descriptors written as each transaction's token; a binder receiving another
     * descriptor's token rejects the call, so each binder must be paired with its own.
     */
    private static final String API = "it.valrevan.vpnclient.aidl.IVpnService";
    private static final String PROFILE = "it.valrevan.vpnclient.aidl.IVpnProfile";
    private static final String ITERATOR = "it.valrevan.vpnclient.aidl.IVpnProfileIterator";
    /**
     * The service's binder, bound anew for each test.
     */
    private IBinder api;

    @Before
    public void bindAsTheApp() throws Exception {
        // Clears stored profiles, so the list in the import test holds only what that test added.
        TestProfiles.reset();
        // Both fakes are needed: the calling uid makes binder calls appear to come from 10123, and
        // the name mapping lets the service turn that uid into APP's package name.
        shadowOf(app.getPackageManager()).setNameForUid(10123, APP);
        ShadowBinder.setCallingUid(10123);
        api = Robolectric.setupService(AidlVpnService.class).onBind(new Intent(API));
    }

    /** A transaction as the client app's proxy makes it; the reply after its exception header. */
    private static Parcel call(IBinder binder, String descriptor, int code, String... args) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        for (String arg : args) data.writeString(arg);
        binder.transact(code, data, reply, 0);
        // Rethrows any exception the service wrote into the reply, so a failing remote method
        // fails the test; the values the caller reads follow this header.
        reply.readException();
        return reply;
    }

    /** The result code of the caller's last call. */
    private int result() throws RemoteException {
        // Transaction 1 reports the outcome of the call before it, so it must be read right after
        // the call it checks.
        return call(api, API, 1).readInt();
    }

    @Test
    public void callIsRefusedUntilTheUserGrantsThePermissionTheAppAskedFor() throws Exception {
        // With no grant stored, transaction 7 yields a null binder, status 2 and the message
        // "Permission denied" from transaction 2.
        assertNull(call(api, API, 7).readStrongBinder());
        assertEquals(2, result());
        assertEquals("Permission denied", call(api, API, 2).readString());

        // Transaction 3 hands back the Intent the client app must start; the test launches it as
        // APP and taps the dialog's positive button, after which the same calls succeed with
        // status 0.
        Intent request = call(api, API, 3).readTypedObject(Intent.CREATOR);
        assertEquals(AidlPermissionDialogActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<AidlPermissionDialogActivity> controller =
                Robolectric.buildActivity(AidlPermissionDialogActivity.class, request);
        shadowOf(controller.get()).setCallingPackage(APP);
        AidlPermissionsTest.click(AidlPermissionsTest.dialog(controller.setup().get(), "EAPDF").findViewById(R.id.positive_button));
        assertNotNull(call(api, API, 7).readStrongBinder());
        assertEquals(0, result());
    }

    @Test
    public void inlineOvpnIsImportedAndListed() throws Exception {
        // Sets APP's value to 1 with setExternalAppInt before any call; transaction 8 then imports
        // the config under the name "office" and returns a profile handle.
        VpnSettings.setExternalAppInt(app, APP, 1);
        assertNotNull(call(api, API, 8, "office", OVPN).readStrongBinder());
        assertEquals(0, result());

        IBinder list = call(api, API, 7).readStrongBinder();
        // The iterator's transaction 2 returns the next profile's binder, whose transaction 1
        // returns its name; once the one profile is read, the iterator's transaction 1 answers 0.
        assertEquals("office", call(call(list, ITERATOR, 2).readStrongBinder(), PROFILE, 1).readString());
        assertEquals(0, call(list, ITERATOR, 1).readInt());
    }

    @Test
    public void handleConnectsAndDisconnectsItsProfile() throws Exception {
        VpnSettings.setExternalAppInt(app, APP, 1);
        IBinder handle = call(api, API, 8, "office", OVPN).readStrongBinder();
        // Transactions 12 and 13 on the handle start and stop that profile's connection; 11
        // reports the state as a ConnectionStatus ordinal.
        call(handle, PROFILE, 12);
        host.runUntil(() -> VpnClientService.getCurrentState() == ConnectionStatus.CONNECTED);
        assertEquals(ConnectionStatus.CONNECTED.ordinal(), call(handle, PROFILE, 11).readInt());

        call(handle, PROFILE, 13);
        host.runUntil(() -> !VpnClientService.isServiceRunning());
    }

    /** Registers the binder as the status callback of the app with that uid (call 5). */
    private void register(int uid, String app, IBinder callback) throws RemoteException {
        // Fakes the package name and calling uid as the setup does; the uid set last stays in
        // force for later calls.
        shadowOf(this.app.getPackageManager()).setNameForUid(uid, app);
        VpnSettings.setExternalAppInt(this.app, app, 2);
        ShadowBinder.setCallingUid(uid);
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken(API);
        data.writeStrongBinder(callback);
        // Transaction 5 carries a binder instead of strings, so call() can't be used here.
        api.transact(5, data, reply, 0);
        reply.readException();
    }

    @Test
    public void statusReachesTheLiveClientWhenAnotherHasDied() throws Exception {
        // This callback throws DeadObjectException on every transaction, as the binder of a dead
        // process does.
        register(10124, "org.example.dead", new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        });
        List<Integer> updates = new ArrayList<>();
        // Registered last, so the calling uid is left at 10123, APP's, for the import and connect
        // calls below; APP's value of 2 from register() is the only setting those calls have.
        register(10123, APP, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                updates.add(code);
                return true;
            }
        });
        IBinder handle = call(api, API, 8, "office", OVPN).readStrongBinder();
        call(handle, PROFILE, 12);
        host.runUntil(() -> VpnClientService.getCurrentState() == ConnectionStatus.CONNECTED);
        // An update with code 1 reached the live callback, so the dead client's failure did not
        // stop delivery to the other.
        assertTrue(updates.contains(1));
        call(handle, PROFILE, 13);
        host.runUntil(() -> !VpnClientService.isServiceRunning());
    }

    @Test
    public void brokenConfigIsAnsweredWithTheImportError() throws Exception {
        VpnSettings.setExternalAppInt(app, APP, 1);
        // A truncated AnyConnect XML profile sent through transaction 10 is answered with status 3
        // and a message starting "Import error: ".
        call(api, API, 10, "<AnyConnectProfile><HostEntry>");
        assertEquals(3, result());
        assertTrue(call(api, API, 2).readString().startsWith("Import error: "));
    }
}
