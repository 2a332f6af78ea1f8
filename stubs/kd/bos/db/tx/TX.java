/*
 * Stand-in for the platform's transaction control: keeps the depth of open transactions per
 * thread; requiresNew opens one, and closing its handle ends it.
 */
package kd.bos.db.tx;

public class TX {

    static final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);

    public static boolean inTX() {
        return depth.get() > 0;
    }

    public static TXHandle requiresNew() {
        depth.set(depth.get() + 1);
        return new TXHandle();
    }
}
