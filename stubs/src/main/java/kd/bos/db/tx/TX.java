// Stand-in for the platform's transaction manager: opens or joins a transaction on the store.
package kd.bos.db.tx;

import kd.bos.orm.store.Store;

public class TX {

    public static TXHandle required() {
        return Store.begin();
    }
}
