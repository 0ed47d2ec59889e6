package io.a.h;

import io.a.e.g.j;
import io.a.e.g.k;

import java.util.concurrent.Callable;

/**
 * Each static scheduler field is built once, when this class initializes. Four of them get their
 * instance from a Callable, and d_3 comes straight from k.c().
 */
public final class a_2 {
    static final io.a.k a =
            io.a.g.a_2.d(new h());
    static final io.a.k b =
            io.a.g.a_2.a(new b_2());
    static final io.a.k c =
            io.a.g.a_2.b(new c());
    static final io.a.k d_3 =
            k.c();
    static final io.a.k e_3 =
            io.a.g.a_2.c(new f());

    /**
     * This passes the stored b through io.a.g.a_2.a, so the result need not be b itself.
     */
    public static io.a.k a() {
        return io.a.g.a_2.a(b);
    }

    public static io.a.k b() {
        return io.a.g.a_2.b(c);
    }

    /**
     * The instance lives in holder class g. The JVM initializes g only on the first call(), so new
     * j() runs then and only once.
     */
    static final class h implements Callable<io.a.k> {
        public io.a.k a() {
            return g.a;
        }

        @Override
        public io.a.k call() {
            return a();
        }
    }

    static final class g {
        static final io.a.k a = new j();
    }

    static final class b_2 implements Callable<io.a.k> {
        public io.a.k a() {
            return a_3.a;
        }

        @Override
        public io.a.k call() {
            return a();
        }
    }

    static final class a_3 {
        static final io.a.k a = new io.a.e.g.b_2();
    }

    static final class c implements Callable<io.a.k> {
        public io.a.k a() {
            return d.a;
        }

        @Override
        public io.a.k call() {
            return a();
        }
    }

    static final class d {
        static final io.a.k a = new io.a.e.g.c();
    }

    static final class f implements Callable<io.a.k> {
        public io.a.k a() {
            return e.a;
        }

        @Override
        public io.a.k call() {
            return a();
        }
    }

    static final class e {
        static final io.a.k a = new io.a.e.g.d();
    }


}
