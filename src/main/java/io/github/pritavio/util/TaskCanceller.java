package io.github.pritavio.util;

import io.a.b.b_2;

/**
 * A null argument is ignored; a() is called only when b() returns false.
 */
public class TaskCanceller {

    public static void cancelIfPending(b_2 pendingTask) {
        if (pendingTask != null) {
            if (!pendingTask.b()) {
                pendingTask.a();
            }
        }
    }

}
