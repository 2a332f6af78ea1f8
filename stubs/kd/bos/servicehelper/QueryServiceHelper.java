/*
 * Stand-in for the platform's query service: an in-memory entity store. A query returns new rows
 * that hold only the selected fields of the stored rows meeting every filter.
 */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private static final Map<String, List<DynamicObject>> store = new ConcurrentHashMap<>();

    /**
     * Stores a row of the entity; the caller may change it afterwards, as a save would.
     */
    public static void addRow(String entityName, DynamicObject row) {
        store.computeIfAbsent(entityName, k -> new CopyOnWriteArrayList<>()).add(row);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : store.getOrDefault(entityName, new CopyOnWriteArrayList<>())) {
            if (Stream.of(filters).allMatch(f -> f.test(row))) {
                DynamicObject selected = new DynamicObject();
                for (String field : selectFields.split(",")) {
                    selected.set(field.trim(), row.get(field.trim()));
                }
                result.add(selected);
            }
        }
        return result;
    }
}
