/*
 * Stand-in for the platform's transaction handle: closing it ends the transaction that TX opened.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
        TX.depth.set(TX.depth.get() - 1);
    }
}
