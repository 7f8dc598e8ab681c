/*
 * Static helpers for lists: joining items into a separated string, appending values or hash codes
 * only when the input is non-null, and splitting, concatenating and chunking lists. It also folds
 * lists of Maybe or Either results into one list. Every string-joining overload ends in either the
 * mapper-based reduce or the plain String reduce, with a comma as the default separator. join is a
 * thin adapter over collect, which in turn builds its lists with append and concat.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class ListUtils {
	public static <T> String reduceToString(List<? extends T> list, Function<T, String> mapper, String separator) {
		return list.stream()
				.reduce("", (string, item) -> {
					if (item != null) {
						if (string.isEmpty()) {
							return mapper.apply(item);
						} else {
							return string + separator + mapper.apply(item);
						}
					} else {
						return string;
					}
				}, (string0, string1) -> {
					if (string0.isEmpty()) {
						return string1;
					} else {
						return string0 + separator + string1;
					}
				});
	}

	public static String reduceToString(List<String> list) {
		return reduceToString(list, ",");
	}

	public static String reduceToString(List<String> list, String separator) {
		// The empty-string test decides whether to prefix the separator, so x, y with "-" gives
		// "x-y", and an empty list gives "".
		return list.stream().reduce("", (string, item) -> {
			if (string.isEmpty()) {
				return item;
			} else {
				return string + separator + item;
			}
		});
	}

	public static <T> String reduceToString(List<? extends T> list, Function<T, String> mapper) {
		return reduceToString(list, mapper, ",");
	}

	public static <T> String reduceToString(NonEmptyList<? extends T> list, Function<T, String> mapper) {
		return reduceToString(list.toList(), mapper, ",");
	}

	public static <T> String reduceToString(NonEmptyList<NonEmptyString> list) {
		return reduceToString(list.toList(), NonEmptyString::toString, ",");
	}

	/**
	 * The mapper runs only for a non-null item, and whatever it returns is added, null included.
	 */
	public static <T, U> void appendIfNotNull(List<T> list, U item, Function<U, ? extends T> mapper) {
		if (item != null) {
			list.add(mapper.apply(item));
		}
	}

	public static <T> void appendIfNotNull(List<T> list, T item) {
		if (item != null) {
			list.add(item);
		}
	}

	public static <T> void appendHashIfNotNull(List<Integer> list, T item) {
		appendIfNotNull(list, item, Object::hashCode);
	}

	public static <T> void appendHashIfNotNull(List<Integer> list, T item, Function<T, Optional<Integer>> hashFunction) {
		// Nothing is added when the item is null or when the hash function returns an empty
		// Optional.
		Optional.ofNullable(item).flatMap(hashFunction).ifPresent(list::add);
	}

	public static <T> void appendHashIfNotNullAsList(List<Integer> list, T item, Function<T, List<Integer>> hashFunction) {
		// An empty list from the function counts as no hash, so nothing is appended; otherwise the
		// list's own hashCode is added.
		appendHashIfNotNull(list, item, hashFunction.andThen(l -> l.isEmpty()
				? Optional.empty()
				: Optional.of(l.hashCode())));
	}

	public static <T> void appendHashIfNotNullList(List<Integer> list, List<T> items, Function<T, Optional<Integer>> hashFunction) {
		HashUtils.computeHashIfNotNullList(items, hashFunction).ifPresent(list::add);
	}

	public static <T> Optional<Pair<T, List<T>>> ejectFirst(List<T> list) {
		// The Pair holds the first element and an unmodifiable copy of the rest, built only under
		// the !list.isEmpty() condition passed to OptionalUtils.of. List.copyOf throws a
		// NullPointerException if the tail holds a null.
		return OptionalUtils.of(!list.isEmpty(), () -> list)
				.map(l -> Pair.create(l.get(0), List.copyOf(l.subList(1, l.size()))));
	}

	public static <T> List<T> append(List<T> head, T item) {
		// Because concat returns its non-empty side unchanged, appending to a null or empty head
		// yields an immutable singleton list.
		return concat(head, Collections.singletonList(item));
	}

	public static <T> List<T> concat(List<T> left, List<T> right) {
		// The result can be one of the inputs rather than a copy. An empty or null left returns
		// right, or an empty immutable list when right is null too. An empty or null right returns
		// left. A new ArrayList is built only when both sides hold items.
		if (left == null || left.isEmpty()) {
			return right != null ? right : Collections.emptyList();
		} else if (right == null || right.isEmpty()) {
			return left;
		}
		List<T> result = new ArrayList<>(left.size() + right.size());
		result.addAll(left);
		result.addAll(right);
		return result;
	}

	public static <T, U> Stream<U> flatten(Stream<T> stream, Function<T, Maybe<U>> mapper) {
		// Each mapped Maybe becomes a one-element stream when it holds a value and an empty stream
		// otherwise, so none results are dropped.
		return stream.flatMap(item -> mapper.apply(item).fold(Stream::of, Stream::empty));
	}

	public static <T, U> List<U> flatten(List<T> list, Function<T, Maybe<U>> mapper) {
		return flatten(list.stream(), mapper).collect(Collectors.toList());
	}

	public static <T> List<List<T>> partition(List<T> source, int partitionSize) {
		if (partitionSize <= 0) {
			throw new IllegalArgumentException("Partition size must be positive (size=" + partitionSize + ")");
		}
		// Capacity is the ceiling of size divided by partitionSize: 10 items with size 3 give
		// (10+2)/3 = 4 chunks of 3, 3, 3 and 1. Each chunk is copied out of subList, so it is not
		// a live view of source.
		List<List<T>> result = new ArrayList<>((source.size() + partitionSize - 1) / partitionSize);
		for (int i = 0; i < source.size(); i += partitionSize) {
			int lastBound = Math.min(i + partitionSize, source.size());
			result.add(new ArrayList<>(source.subList(i, lastBound)));
		}
		return result;
	}

	public static <A, B> Either<A, List<B>> join(List<Either<A, B>> list) {
		// Each right value is wrapped with Maybe.of, which treats even null as present, so no
		// right value is skipped.
		return collect(list, either -> either.mapRight(Maybe::of));
	}

	public static <T, A, B> Either<A, List<B>> collect(List<T> list, Function<T, Either<A, Maybe<B>>> mapper) {
		// Starts from a right holding an empty list and chains each item through flatMapRight. A
		// mapped Maybe with a value is appended, a none leaves the list as it is, and a left comes
		// from the mapper's Either. append builds a new list for each kept value.
		return list.stream()
				.reduce(
						Either.right(Collections.<B>emptyList()),
						(result, item) -> result.flatMapRight(subList -> {
							return mapper.apply(item).mapRight(
									maybe -> maybe.fold(
											value -> append(subList, value),
											() -> subList
									)
							);
						}),
						(result0, result1) -> result0.flatMapRight(left -> {
							return result1.mapRight(right -> {
								return concat(left, right);
							});
						})
				);
	}
}
