package io.github.pritavio.util;

import io.reactivex.disposables.Disposable;

/**
 * A null argument is ignored; dispose() is called only when isDisposed() returns false.
 */
public class TaskCanceller {

    public static void cancelIfPending(Disposable pendingTask) {
        if (pendingTask != null) {
            if (!pendingTask.isDisposed()) {
                pendingTask.dispose();
            }
        }
    }

}
