package com.melroro.pz3d;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Function;

/** Неизменяемое представление нескольких списков как одного, без копирования элементов. */
final class ChunkLists<T> extends AbstractList<T> implements RandomAccess {
    private final List<List<T>> parts;
    private final int[] partEnds;
    private final int totalSize;

    /** Копирует лишь ссылки на секции и запоминает их накопленные границы. */
    private ChunkLists(List<List<T>> parts) {
        // Only the outer list is copied. Sections are shared, and nulls make List.copyOf throw.
        this.parts = List.copyOf(parts);
        partEnds = new int[parts.size()];
        int end = 0;
        // partEnds holds cumulative exclusive ends: sizes 3, 5, 2 give 3, 8, 10. addExact throws
        // rather than overflow int.
        for (int i = 0; i < parts.size(); i++) partEnds[i] = end = Math.addExact(end, parts.get(i).size());
        totalSize = end;
    }

    /** Возвращает прежний список, если непустые секции не изменились. */
    static <C, T> List<T> gather(List<T> current, List<C> chunks, Function<C, List<T>> section) {
        var parts = new ArrayList<List<T>>(chunks.size());
        for (var chunk : chunks) {
            var value = section.apply(chunk);
            // Empty sections are dropped. The iterator relies on every section holding at least
            // one element.
            if (!value.isEmpty()) parts.add(value);
        }
        // Sections are compared with List.equals, element by element. Equal contents return the
        // old instance unchanged.
        if (current instanceof ChunkLists<T> existing && existing.parts.size() == parts.size()) {
            boolean same = true;
            for (int i = 0; i < parts.size(); i++) {
                same &= existing.parts.get(i).equals(parts.get(i));
                if (!same) break;
            }
            if (same) return current;
        }
        return parts.isEmpty() ? List.of() : new ChunkLists<>(parts);
    }

    /** Размер вычисляется при создании. */
    @Override
    public int size() {
        return totalSize;
    }

    /** Возвращает секции списка; обычный непустой список считается одной секцией. */
    static <T> List<List<T>> sections(List<T> value) {
        if (value instanceof ChunkLists<T> lists) return lists.parts;
        return value.isEmpty() ? List.of() : List.of(value);
    }

    /** Находит секцию бинарным поиском и не создаёт большой массив. */
    @Override
    public T get(int index) {
        Objects.checkIndex(index, totalSize);
        int high = partEnds.length;
        int low = 0;
        // Finds the first section whose end exceeds index. With ends 3, 8, 10 and index 5, low is
        // 1 and the local index is 5 - 3 = 2.
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (index < partEnds[middle]) high = middle;
            else low = middle + 1;
        }
        return parts.get(low).get(index - (low == 0 ? 0 : partEnds[low - 1]));
    }

    /** Обходит секции по порядку. */
    @Override
    public Iterator<T> iterator() {
        return new Iterator<>() {
            int part;
            int index;

            @Override
            public boolean hasNext() {
                return part < parts.size();
            }

            @Override
            public T next() {
                if (!hasNext()) throw new NoSuchElementException();
                T value = parts.get(part).get(index++);
                if (index == parts.get(part).size()) {
                    part++;
                    index = 0;
                }
                return value;
            }
        };
    }

    /** Явный цикл по секциям обходится без поиска границ для каждого элемента. */
    @Override
    public void forEach(Consumer<? super T> action) {
        Objects.requireNonNull(action);
        for (var part : parts) part.forEach(action);
    }

    /** Последовательный сплитератор поверх итератора с известным размером. */
    @Override
    public Spliterator<T> spliterator() {
        // ORDERED and IMMUTABLE with the exact size. Splitting happens only through the iterator.
        return Spliterators.spliterator(iterator(), totalSize,
                Spliterator.ORDERED | Spliterator.IMMUTABLE);
    }
}
