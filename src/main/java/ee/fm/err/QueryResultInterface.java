/*
 * Callback through which DAO hands a successfully fetched menu list to its caller.
 */
package ee.fm.err;

import java.util.List;

public interface QueryResultInterface {
    void menuItemsResult(List<MenuElement> menuElementList);
}
