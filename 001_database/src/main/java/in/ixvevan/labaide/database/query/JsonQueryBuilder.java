/*
 * Answers queries over an in-memory list by reflection. Each where call wraps a field lookup and a
 * comparison in a Predicate appended to filters, orderBy stores one Comparator, and limit and
 * offset store plain numbers. Nothing is read until execute, which ANDs the predicates, filters
 * the source, then sorts, skips and truncates in that order; count applies only the predicates.
 * Field values come from fields declared on each entity's own runtime class, so a name that class
 * doesn't declare makes the predicate false and the comparator return 0.
 */
package in.ixvevan.labaide.database.query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A QueryBuilder implementation that operates on an in-memory list of objects (representing
 * a JSON file's content). Filters, sorts, and limits the list in-memory.
 *
 * @param <E> The type of entity.
 */
public class JsonQueryBuilder<E> implements QueryBuilder<E> {

    /**
     * Kept as the given reference and streamed anew on each execute or count, so changes made to
     * the list between calls show up in later results.
     */
    private final List<E> source;
    private final List<Predicate<E>> filters = new ArrayList<>();
    private Comparator<E> sorter;
    /**
     * -1 means no limit, since execute applies a limit only when it is zero or more; an offset of
     * 0 skips nothing.
     */
    private int limit = -1;
    private int offset = 0;

    public JsonQueryBuilder(List<E> source) {
        this.source = source;
    }

    @Override
    public QueryBuilder<E> where(String field, Object value) {
        return where(field, Operator.EQUALS, value);
    }

    @Override
    public QueryBuilder<E> where(String field, Operator op, Object value) {
        // Runs once per entity on every execute or count, repeating the reflective lookup each
        // time.
        Predicate<E> predicate = entity -> {
            try {
                Field f = entity.getClass().getDeclaredField(field);
                f.setAccessible(true);
                Object fieldValue = f.get(entity);

                switch (op) {
                    case EQUALS:
                        // A null field matches only a null value; otherwise the field's equals
                        // decides, so Integer 5 matches Integer 5 but not Long 5.
                        return fieldValue == null ? value == null : fieldValue.equals(value);
                    case NOT_EQUALS:
                        return fieldValue == null ? value != null : !fieldValue.equals(value);
                    case IN:
                        // A value that is not a Collection makes IN match nothing and NOT_IN,
                        // below, match everything.
                        if (value instanceof Collection) {
                            @SuppressWarnings("unchecked")
                            Collection<Object> collection = (Collection<Object>) value;
                            return collection.stream().anyMatch(element -> Objects.equals(element, fieldValue));
                        }
                        return false;
                    case NOT_IN:
                        if (value instanceof Collection) {
                            @SuppressWarnings("unchecked")
                            Collection<Object> collection = (Collection<Object>) value;
                            return collection.stream().noneMatch(element -> Objects.equals(element, fieldValue));
                        }
                        return true;
                    default:
                        // The ordering operators and LIKE never match a null field.
                        if (fieldValue == null) return false;
                        // If either side is not Comparable, the comparison is skipped and control
                        // falls through to the LIKE check, which returns false for every other
                        // operator.
                        if (fieldValue instanceof Comparable && value instanceof Comparable) {
                            @SuppressWarnings("unchecked")
                            int cmp = ((Comparable<Object>) fieldValue).compareTo(value);
                            switch (op) {
                                case GREATER_THAN: return cmp > 0;
                                case LESS_THAN: return cmp < 0;
                                case GREATER_THAN_OR_EQUAL: return cmp >= 0;
                                case LESS_THAN_OR_EQUAL: return cmp <= 0;
                                default: break;
                            }
                        }
                        // LIKE: '%' acts as a wildcard, the rest is matched as a regular expression
                        if (op == Operator.LIKE && value != null) {
                            // For example "ab%" becomes "ab.*", which matches "abc" but not
                            // "xabc", because matches needs the whole string to fit.
                            String regex = value.toString().replace("%", ".*");
                            return fieldValue.toString().matches(regex);
                        }
                        return false;
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // Only these two reflection exceptions turn into a non-match; anything thrown by
                // compareTo or matches propagates out of execute or count.
                return false;
            }
        };
        filters.add(predicate);
        return this;
    }

    @Override
    public QueryBuilder<E> orderBy(String field, Direction direction) {
        // Each call replaces the previous comparator, so only the last orderBy field decides the
        // order.
        this.sorter = (e1, e2) -> {
            try {
                Field f = e1.getClass().getDeclaredField(field);
                f.setAccessible(true);
                Object val1 = f.get(e1);
                Object val2 = f.get(e2);

                // A null or non-Comparable value on either side compares as equal, and the stable
                // sort of an ordered stream keeps such elements in source order.
                if (val1 instanceof Comparable && val2 instanceof Comparable) {
                    @SuppressWarnings("unchecked")
                    int cmp1 = ((Comparable<Object>) val1).compareTo(val2);
                    @SuppressWarnings("unchecked")
                    int cmp2 = ((Comparable<Object>) val2).compareTo(val1);
                    // DESC uses val2.compareTo(val1) instead of negating cmp1.
                    return (direction == Direction.ASC) ? cmp1 : cmp2;
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                return 0;
            }
            return 0;
        };
        return this;
    }

    @Override
    public QueryBuilder<E> limit(int limit) {
        this.limit = limit;
        return this;
    }

    @Override
    public QueryBuilder<E> offset(int offset) {
        this.offset = offset;
        return this;
    }

    @Override
    public List<E> execute() {
        // With no filters the reduction is empty and falls back to an always-true predicate, so
        // every element passes.
        Predicate<E> combinedFilter = filters.stream().reduce(Predicate::and).orElse(e -> true);
        Stream<E> stream = source.stream().filter(combinedFilter);

        if (sorter != null) {
            stream = stream.sorted(sorter);
        }

        // Offset is applied before limit: with 10 matches, offset 3 and limit 5 return matches 4
        // to 8 in sorted order.
        stream = stream.skip(offset);

        if (limit >= 0) {
            stream = stream.limit(limit);
        }

        return stream.collect(Collectors.toList());
    }

    @Override
    public long count() {
        // Sorter, offset and limit are ignored here, so the same 10 matches give a count of 10.
        Predicate<E> combinedFilter = filters.stream().reduce(Predicate::and).orElse(e -> true);
        return source.stream().filter(combinedFilter).count();
    }
}
