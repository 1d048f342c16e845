/*
 * Tests a TableView row or row range and reports a count.
 */
package unnamed;

public interface RecordFilter {
   boolean accepts(TableView table, int row);

   boolean acceptsRange(TableView table, int first, int last);

   int getCount();
}
