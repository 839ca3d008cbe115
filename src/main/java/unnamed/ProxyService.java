package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

/**
 * Bound service that receives a profile through its Messenger and starts a ProxyConnection. It
 * kills its own process if the connection does not report back in time.
 */
public abstract class ProxyService extends Service implements ProxyConnection.Listener {
   public static final ProxyService.MessageSender CLIENT = new ProxyService.MessageSender((byte) 0);
   private String profileExtra;
   private final Messenger messenger = new Messenger(new IncomingHandler(this));
   protected ProxyConnection connection;
   /**
    * The kill timer runs on the main looper, so every callback cancels and re-posts it on the same
    * queue.
    */
   private final Handler mainHandler = new Handler(Looper.getMainLooper());
   private final Runnable killTask = KillProcessTask.INSTANCE;
   private String profileName;
   private String[] profileArgs;

   // Restarts the 10 second timer after which the process is killed.
   private final void restartKillTimer() {
      this.mainHandler.removeCallbacks(this.killTask);
      this.mainHandler.postDelayed(this.killTask, 10000L);
   }

   /**
    * The arguments are stored before the thread starts because the onRun callback reads
    * profileArgs and profileExtra. The timer is armed last.
    */
   public static final void startConnection(ProxyService service, String profileName, String[] profileArgs, String profileExtra) {
      service.profileName = profileName;
      service.profileArgs = profileArgs;
      service.profileExtra = profileExtra;
      service.connection = new ProxyConnection(service, service.profileName, ProxyConnection.Mode.a);
      service.connection.thread.start();
      service.restartKillTimer();
   }

   @Override
   public final void onEngineMessage(String text) {
   }

   @Override
   public final void onEngineState(int value) {
   }

   @Override
   public final void onEngineFlag(int value) {
   }

   /**
    * Cancels the pending kill and passes the stored arguments to runProcess. Only onAttach and
    * onDisconnect re-arm the timer after this.
    */
   @Override
   public final void onRun(int value) {
      this.mainHandler.removeCallbacks(this.killTask);
      this.runProcess(this.profileArgs, this.profileExtra);
   }

   @Override
   public final void onCheckAuth(int id, String text, boolean flag) {
   }

   @Override
   public final void onFetchCredentials(int id, boolean flag) {
   }

   @Override
   public final void onFetchIp(int id, boolean flag) {
   }

   @Override
   public final void onFetchHost(int id, boolean flag) {
   }

   @Override
   public final void onRequestCredentials(int id, String first, String second, String third) {
   }

   @Override
   public final void onEngineTraffic(long first, long second, long third, long fourth) {
   }

   @Override
   public final void onEngineExit() {
   }

   protected abstract void runProcess(String[] profileArgs, String proxyArgs);

   @Override
   public void onResume(ProxyConnection conn) {
   }

   @Override
   public final void onEngineStatus(ProxyConnection conn, int first, int second) {
   }

   @Override
   public final void onTunReleased(ProxyConnection conn, int first, int second) {
   }

   @Override
   public final void onEngineUp(ProxyConnection conn, int first, int second) {
   }

   @Override
   public final void onLease(ProxyConnection conn, int first, int second) {
   }

   @Override
   public void onReconnect(ProxyConnection conn) {
   }

   @Override
   public void onDisconnect(ProxyConnection conn) {
      // Restarts the 10 second kill timer.
      this.restartKillTimer();
   }

   @Override
   public void onPause(ProxyConnection conn) {
   }

   @Override
   public void onAttach(ProxyConnection conn) {
      // Restarts the 10 second kill timer.
      this.restartKillTimer();
   }

   @Override
   public final void onDnsServer(ProxyConnection conn, int id, String text) {
   }

   @Override
   public final void onSearchDomain(ProxyConnection conn, int id, String text) {
   }

   @Override
   public final void onAddress(ProxyConnection conn, int id, String text, int value) {
   }

   @Override
   public final void onResolve(ProxyConnection conn, int id, String text, int value) {
   }

   @Override
   public void onRestart(ProxyConnection conn, String[] lines) {
   }

   @Override
   public final void onFetchProxyCredentials(ProxyConnection conn, int id) {
   }

   @Override
   public final void onRoute(ProxyConnection conn, int id, String first, int second, String third, int fourth) {
   }

   @Override
   public final void onResolveDone(ProxyConnection conn, int id, String first, int second, String third, String fourth, int fifth, String sixth) {
   }

   @Override
   public final void onProcessBytes(ProxyConnection conn, int id, byte[] data) {
   }

   @Override
   public final void onTunRequest(ProxyConnection conn, int id, int first, int second, boolean flag, byte[] data) {
   }

   @Override
   public final void onChooseGateway(int id, ArrayList<String> list) {
   }

   @Override
   public IBinder onBind(Intent intent) {
      return this.messenger.getBinder();
   }

   public static final class MessageSender {
      private MessageSender() {
      }

      public MessageSender(byte marker) {
         this();
      }

      /**
       * The keys and the what value of 1 must match IncomingHandler. Returns false when building
       * or sending the message throws.
       */
      public static boolean sendMessage(Messenger messenger, String profileName, String[] args, String proxyArgs) {
         boolean succeed;
         try {
            Message message = android.os.Message.obtain(null, 1);
            Bundle bundle = new Bundle();
            bundle.putString("P01", profileName);
            bundle.putStringArray("P02", args);
            bundle.putString("P03", proxyArgs);
            message.setData(bundle);
            messenger.send(message);
            succeed = true;
         } catch (Exception e) {
            succeed = false;
         }

         return succeed;
      }
   }

   public static final class IncomingHandler extends Handler {
      private final ProxyService service;

      public IncomingHandler(ProxyService service) {
         this.service = service;
      }

      @Override
      public final void handleMessage(Message message) {

         String profileName;
         String profileArgs[];
         String proxyArgs;
         // Only what == 1 starts a connection. Other messages go to the default handler.
         if (message.what != 1) {
            super.handleMessage(message);
            return;
         }

         profileName = message.getData().getString("P01");
         if (profileName == null) {
            Intrinsics.throwNpe();
         }

         profileArgs = message.getData().getStringArray("P02");
         if (profileArgs == null) {
            Intrinsics.throwNpe();
         }

         proxyArgs = message.getData().getString("P03");
         // Unlike P01 and P02, a missing P03 is tolerated and becomes an empty string.
         if (proxyArgs == null) {
            proxyArgs = "";
         }

         // Every message starts a new connection and overwrites the previous connection field.
         ProxyService.startConnection(this.service, profileName, profileArgs, proxyArgs);
      }
   }

}
