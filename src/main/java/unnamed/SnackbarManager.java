/*
 * Process-wide coordinator that keeps at most one current and one queued snackbar record, each
 * holding its callback weakly. Callers identify themselves by their Callback, and show, pause,
 * resume and dismiss requests act only on the record whose callback matches. Timeouts are
 * main-thread handler messages whose obj is the record, so removeCallbacksAndMessages with the
 * record as token cancels just that record's timeout. startTimeout, dismiss, pause, resume and
 * isCurrentOrNext take lock before reading the records.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class SnackbarManager
{
  private static SnackbarManager instance;
  public final Object lock = new Object();
  public final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback()
  {
    @Override
    public final boolean handleMessage(Message paramAnonymousMessage)
    {
      // Only what 0 is a timeout; any other message returns false and is left unhandled here.
      if (paramAnonymousMessage.what != 0) {
        return false;
      }
      SnackbarManager.SnackbarRecord localRecord = (SnackbarManager.SnackbarRecord)paramAnonymousMessage.obj;
      synchronized (SnackbarManager.this.lock)
      {
        // The record may have been replaced since the message was posted; a stale timeout is
        // ignored, while a live one dismisses with event 2.
        if ((SnackbarManager.this.currentRecord == localRecord) || (SnackbarManager.this.nextRecord == localRecord)) {
          SnackbarManager.this.dismissRecord(localRecord, 2);
        }
        return true;
      }
    }
  });
  public SnackbarRecord currentRecord;
  public SnackbarRecord nextRecord;
  
  private SnackbarManager() {}
  
  /**
   * Lazily creates the single instance on the first call.
   */
  public static SnackbarManager getInstance()
  {
    if (instance == null) {
      instance = new SnackbarManager();
    }
    return instance;
  }

  public final void startTimeout(Callback paramCallback)
  {
    synchronized (lock)
    {
      if (isCurrent(paramCallback)) {
        scheduleTimeout(currentRecord);
      }
      return;
    }
  }

  public final void dismiss(Callback paramCallback, int paramInt)
  {
    synchronized (lock)
    {
      SnackbarRecord localRecord;
      if (isCurrent(paramCallback)) {
        localRecord = currentRecord;
      } else {
        if (!isNext(paramCallback)) {
          return;
        }
        localRecord = nextRecord;
      }
      dismissRecord(localRecord, paramInt);
      return;
    }
  }

  public final boolean dismissRecord(SnackbarRecord paramSnackbarRecord, int paramInt)
  {
    // A record whose callback has been garbage-collected returns false without touching pending
    // messages. Otherwise its timeout is cancelled before onDismissed, so a still-pending message
    // cannot dismiss the same record again.
    Callback localCallback = paramSnackbarRecord.callbackRef.get();
    if (localCallback != null)
    {
      handler.removeCallbacksAndMessages(paramSnackbarRecord);
      localCallback.onDismissed(paramInt);
      return true;
    }
    return false;
  }

  public final void showNextRecord()
  {
    if (nextRecord != null)
    {
      currentRecord = nextRecord;
      nextRecord = null;
      // The queued record becomes current; if its callback is already gone the slot is cleared
      // instead of calling onShown.
      Callback localCallback = currentRecord.callbackRef.get();
      if (localCallback != null)
      {
        localCallback.onShown();
        return;
      }
      currentRecord = null;
    }
  }

  public final void pause(Callback paramCallback)
  {
    synchronized (lock)
    {
      if ((isCurrent(paramCallback)) && (!currentRecord.paused))
      {
        currentRecord.paused = true;
        // Pausing cancels the pending timeout; resume then schedules a full new one, not the time
        // that was left.
        handler.removeCallbacksAndMessages(currentRecord);
      }
      return;
    }
  }

  public final boolean isCurrentOrNext(Callback paramCallback)
  {
    synchronized (lock)
    {
      return (isCurrent(paramCallback)) || (isNext(paramCallback));
    }
  }

  public final boolean isCurrent(Callback paramCallback)
  {
    if ((currentRecord != null) && (currentRecord.matches(paramCallback))) {
      return true;
    }
    return false;
  }

  public final boolean isNext(Callback paramCallback)
  {
    if ((nextRecord != null) && (nextRecord.matches(paramCallback))) {
      return true;
    }
    return false;
  }

  public final void resume(Callback paramCallback)
  {
    synchronized (lock)
    {
      if ((isCurrent(paramCallback)) && (currentRecord.paused))
      {
        currentRecord.paused = false;
        scheduleTimeout(currentRecord);
      }
      return;
    }
  }

  public final void scheduleTimeout(SnackbarRecord paramSnackbarRecord)
  {
    int i;
    // Duration rules: -2 schedules nothing, a positive value is used as milliseconds, -1 gives
    // 1500 ms, and 0 or any other negative value gives 2750 ms.
    if (paramSnackbarRecord.duration == -2) {
      return;
    }
    if (paramSnackbarRecord.duration > 0) {
      i = paramSnackbarRecord.duration;
    } else if (paramSnackbarRecord.duration == -1) {
      i = 1500;
    } else {
      i = 2750;
    }
    // Any earlier timeout for this record is removed first so only one is pending.
    handler.removeCallbacksAndMessages(paramSnackbarRecord);
    handler.sendMessageDelayed(Message.obtain(handler, 0, paramSnackbarRecord), i);
  }

  public static final class SnackbarRecord
  {
    public int duration;
    boolean paused;
    final WeakReference<SnackbarManager.Callback> callbackRef;
    
    public SnackbarRecord(int duration, SnackbarManager.Callback callback) {
      this.callbackRef = new WeakReference<>(callback);
      this.duration = duration;
    }
    
    final boolean matches(SnackbarManager.Callback callback) {
      // Identity comparison against the weakly held callback; a null argument, or a callback that
      // has been collected, never matches.
      return (callback != null) && (callbackRef.get() == callback);
    }
  }
  
  public interface Callback
  {
    void onDismissed(int event);
    void onShown();
  }
}
