/*
 * Hands out random non-negative ints from a lazily created SecureRandom, drawing again whenever a
 * value is among the last 100 handed out. The recent values live in a 100-slot static ring buffer
 * that starts filled with -1. The nested helper writes one such id into an intent's pass-through
 * bundle extra and returns it.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.regex.Pattern;

public final class IdGenerator {
    private static int recentIndex;
    private static int[] recentIds;
    private static SecureRandom random;

    public static int nextId() {
        if (IdGenerator.random == null) {
            IdGenerator.random = new SecureRandom();
            IdGenerator.recentIds = new int[100];
            for (int i = 0; i < IdGenerator.recentIds.length; ++i) {
                IdGenerator.recentIds[i] = -1;
            }
        }
        int value = -1;
        // draw again while the value was handed out recently
        do {
            // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE - 1, so -1 never comes out as a
            // real draw and can mark both empty slots and the redraw case.
            value = IdGenerator.random.nextInt(Integer.MAX_VALUE);
            for (final int recent_id : IdGenerator.recentIds) {
                if (recent_id == value) {
                    value = -1;
                    break;
                }
            }
        } while (value == -1);

        IdGenerator.recentIds[IdGenerator.recentIndex] = value;
        // The index wraps after the last slot: at 99 it becomes 100 % 100 = 0, so the oldest
        // stored value is overwritten next.
        IdGenerator.recentIndex = ++IdGenerator.recentIndex % IdGenerator.recentIds.length;
        return value;
    }

    static private Pattern pattern;

    public final static class TaskerExtras {
        /**
         * Reuses the intent's pass-through bundle when one is present, otherwise creates one and
         * attaches it. It then stores a fresh id in that bundle under the message-id key and
         * returns the same id.
         */
        public final static int attachMessageId(Intent missingArgument) {
            Bundle intent;
            if (missingArgument.hasExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA")) {
                intent = missingArgument.getBundleExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA");
            } else {
                intent = new Bundle();
                missingArgument.putExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA", intent);
            }
            int id = IdGenerator.nextId();
            intent.putInt("net.dinglisch.android.tasker.MESSAGE_ID", id);
            return id;
        }
    }
}
