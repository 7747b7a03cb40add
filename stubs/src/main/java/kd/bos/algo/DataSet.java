// Stand-in for the platform's query result set: rows of a query, closed after use.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    @Override
    Iterator<Row> iterator();

    @Override
    void close();
}
