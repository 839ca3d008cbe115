package unnamed;

/**
 * Ends the current process. The single INSTANCE lets removeCallbacks match the runnable that was
 * posted.
 */
final class KillProcessTask implements Runnable {
   public static final KillProcessTask INSTANCE = new KillProcessTask();

   @Override
   public final void run() {
      android.os.Process.killProcess(android.os.Process.myPid());
   }
}
