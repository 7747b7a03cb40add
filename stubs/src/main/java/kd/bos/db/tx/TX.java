// Stand-in for the platform's transaction manager: opens or joins a transaction on the store.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
