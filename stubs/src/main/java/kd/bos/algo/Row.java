// Stand-in for the platform's query result row: one row of a DataSet.
package kd.bos.algo;

public interface Row {

    Long getLong(String field);
}
