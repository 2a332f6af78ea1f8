/*
 * Stand-in for the platform's query filter: keeps the conditions joined by "and" and tells whether
 * a row meets them all. Only the "=" comparison is known.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        if (!"=".equals(cp)) {
            throw new UnsupportedOperationException("compare type " + cp);
        }
        conditions.add(new Object[]{property, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject row) {
        return conditions.stream().allMatch(c -> Objects.equals(row.get((String) c[0]), c[1]));
    }
}
