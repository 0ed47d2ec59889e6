/*
 * Provides the shared default RxJava schedulers through static accessors. Each field is built once
 * at class init by passing a Callable to an RxJavaPlugins init hook, which may supply its own
 * scheduler instead, and each accessor then routes the stored one through the matching on-hook.
 * Holder classes delay constructing each default scheduler until its Callable is first invoked.
 */
package io.reactivex.schedulers;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;

/**
 * Each static scheduler field is built once, when this class initializes. Four of them get their
 * instance from a Callable, and TRAMPOLINE comes straight from TrampolineScheduler.instance().
 */
public final class Schedulers {
    /**
     * SINGLE and NEW_THREAD have no accessor in this class; only code in this package can read
     * them.
     */
    static final Scheduler SINGLE =
            RxJavaPlugins.initSingleScheduler(new SingleTask());
    static final Scheduler COMPUTATION =
            RxJavaPlugins.initComputationScheduler(new ComputationTask());
    static final Scheduler IO =
            RxJavaPlugins.initIoScheduler(new IOTask());
    /**
     * TRAMPOLINE bypasses the init hook, so no plugin handler can replace it at this point.
     */
    static final Scheduler TRAMPOLINE =
            TrampolineScheduler.instance();
    static final Scheduler NEW_THREAD =
            RxJavaPlugins.initNewThreadScheduler(new NewThreadTask());

    /**
     * This passes the stored COMPUTATION through RxJavaPlugins.onComputationScheduler, so the
     * result need not be COMPUTATION itself.
     */
    public static Scheduler computation() {
        return RxJavaPlugins.onComputationScheduler(COMPUTATION);
    }

    public static Scheduler io() {
        // As with computation(), the hook may return a different scheduler than IO.
        return RxJavaPlugins.onIoScheduler(IO);
    }

    /**
     * The instance lives in holder class SingleHolder. The JVM initializes SingleHolder only on the
     * first call(), so new SingleScheduler() runs then and only once.
     */
    static final class SingleTask implements Callable<Scheduler> {
        public Scheduler scheduler() {
            return SingleHolder.DEFAULT;
        }

        @Override
        public Scheduler call() {
            // call() and scheduler() return the same holder instance, so every path shares one
            // SingleScheduler.
            return scheduler();
        }
    }

    static final class SingleHolder {
        /**
         * JVM class initialization is thread-safe, so concurrent first calls still build only one
         * instance.
         */
        static final Scheduler DEFAULT = new SingleScheduler();
    }

    /**
     * Same lazy-holder pattern as SingleTask, for the computation scheduler.
     */
    static final class ComputationTask implements Callable<Scheduler> {
        public Scheduler scheduler() {
            return ComputationHolder.DEFAULT;
        }

        @Override
        public Scheduler call() {
            return scheduler();
        }
    }

    static final class ComputationHolder {
        static final Scheduler DEFAULT = new ComputationScheduler();
    }

    /**
     * Same lazy-holder pattern, for the IO scheduler.
     */
    static final class IOTask implements Callable<Scheduler> {
        public Scheduler scheduler() {
            return IoHolder.DEFAULT;
        }

        @Override
        public Scheduler call() {
            return scheduler();
        }
    }

    static final class IoHolder {
        static final Scheduler DEFAULT = new IoScheduler();
    }

    /**
     * Same lazy-holder pattern, for the new-thread scheduler.
     */
    static final class NewThreadTask implements Callable<Scheduler> {
        public Scheduler scheduler() {
            return NewThreadHolder.DEFAULT;
        }

        @Override
        public Scheduler call() {
            return scheduler();
        }
    }

    static final class NewThreadHolder {
        static final Scheduler DEFAULT = new NewThreadScheduler();
    }


}
