/*
 * An Optional-like container that, unlike Optional, can hold null as a present value. One shared
 * sentinel instance stands for none, and isNone is an identity check against it. Every accessor
 * and transformation branches on isSome or isNone and then reads the value through get. map, zip
 * and when route results through ofNullable, so a null there becomes none, while of keeps null as
 * present. Conversions to Either, Optional and Stream connect it to the other helpers.
 */
package com.privonor.android.mobile;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

public final class Maybe<T> {
	/**
	 * The sentinel is created when this holder class is first used; its Object is never handed to
	 * callers, so only the sentinel itself counts as none.
	 */
	private static final class NoneInstanceHolder {
		public static final Maybe<Object> INSTANCE = new Maybe<>(new Object());
	}

	/**
	 * Holds the element of a some, including null, or the sentinel's private Object for none.
	 */
	private final Object value;

	private Maybe(Object value) {
		this.value = value;
	}

	public boolean isSome() {
		return !isNone();
	}

	public boolean isNone() {
		return this == NoneInstanceHolder.INSTANCE;
	}

	public boolean contains(Predicate<? super T> predicate) {
		return isSome() && predicate.test(get());
	}

	@SuppressWarnings("unchecked")
	public T get() {
		// Throws on none; a some created by of(null) returns null here.
		if (isNone()) {
			throw new IllegalStateException("Maybe.get(): value is none");
		}
		return (T) value;
	}

	@SuppressWarnings("unchecked")
	public T orElse(T defValue) {
		return isSome() ? get() : defValue;
	}

	@SuppressWarnings("unchecked")
	public T orElseGet(Supplier<? extends T> producer) {
		if (isSome()) {
			return get();
		}
		return producer.get();
	}

	@SuppressWarnings("unchecked")
	public <U> Maybe<U> map(Function<? super T, ? extends U> mapper) {
		if (isSome()) {
			// A mapper result of null turns into none through ofNullable.
			return Maybe.ofNullable(mapper.apply(get()));
		}
		return Maybe.none();
	}

	@SuppressWarnings("unchecked")
	public <U> Maybe<U> flatMap(Function<? super T, ? extends Maybe<? extends U>> mapper) {
		if (isSome()) {
			// The mapper must not return null: requireNonNull throws a NullPointerException
			// instead of yielding none.
			return (Maybe<U>) Objects.requireNonNull(mapper.apply(get()));
		}
		return Maybe.none();
	}

	@SuppressWarnings("unchecked")
	public Maybe<T> filter(Predicate<? super T> predicate) {
		if (isSome() && predicate.test(get())) {
			return this;
		}
		return Maybe.none();
	}

	@SuppressWarnings("unchecked")
	public <U> U fold(Function<T, ? extends U> successMapper, Supplier<? extends U> failureProducer) {
		if (isSome()) {
			return successMapper.apply(get());
		}
		return failureProducer.get();
	}

	@SuppressWarnings("unchecked")
	public void voidFold(Consumer<? super T> successHandler, Runnable failureHandler) {
		if (isSome()) {
			successHandler.accept(get());
		} else {
			failureHandler.run();
		}
	}

	@SuppressWarnings("unchecked")
	public Maybe<T> or(Supplier<? extends Maybe<? extends T>> producer) {
		if (isSome()) {
			return this;
		}
		// As with flatMap, a null from the producer throws rather than giving none.
		return (Maybe<T>) Objects.requireNonNull(producer.get());
	}

	@SuppressWarnings("unchecked")
	public boolean ifSome(Consumer<? super T> consumer) {
		// Returns whether the consumer ran, so callers can branch on presence in one call.
		if (isNone()) {
			return false;
		}
		consumer.accept(get());
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean ifNone(Runnable consumer) {
		if (isSome()) {
			return false;
		}
		consumer.run();
		return true;
	}

	@SuppressWarnings("unchecked")
	public <A> Either<A, T> toEither(Supplier<A> leftProducer) {
		if (isSome()) {
			return Either.right(get());
		}
		return Either.left(leftProducer.get());
	}

	@SuppressWarnings("unchecked")
	public <U, K> Maybe<K> zip(Maybe<U> maybe, BiFunction<? super T, ? super U, ? extends K> zipper) {
		if (isSome() && maybe.isSome()) {
			return Maybe.ofNullable(zipper.apply(get(), maybe.get()));
		}
		return Maybe.none();
	}

	@SuppressWarnings("unchecked")
	public Optional<T> toOptional() {
		// For a some holding null, Optional.of throws a NullPointerException.
		if (isSome()) {
			return Optional.of(get());
		}
		return Optional.empty();
	}

	@SuppressWarnings("unchecked")
	public Stream<T> stream() {
		if (isSome()) {
			return Stream.of(get());
		}
		return Stream.empty();
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(Object rhs) {
		if (this == rhs) {
			return true;
		}
		if (!(rhs instanceof Maybe)) {
			return false;
		}
		// Equality compares the stored values. Maybe.of(null) equals Maybe.of(null), and none
		// equals only none, since the sentinel Object uses identity equality.
		return Objects.equals(value, ((Maybe<T>) rhs).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toString() {
		if (isSome()) {
			return "Maybe.some(" + value + ")";
		}
		return "Maybe.none()";
	}

	public static <T> Maybe<T> of(T element) {
		// Null is not rejected: of(null) yields a some whose value is null.
		return new Maybe<>(element);
	}

	public static <T> Maybe<T> ofNullable(T nullableElement) {
		if (nullableElement == null) {
			return Maybe.none();
		}
		return Maybe.of(nullableElement);
	}

	@SuppressWarnings("unchecked")
	public static <T> Maybe<T> none() {
		return (Maybe<T>) NoneInstanceHolder.INSTANCE;
	}

	public static <T> Maybe<T> when(boolean cond, Supplier<? extends T> then) {
		if (cond) {
			// The supplier runs only when cond holds, and a null result gives none.
			return Maybe.ofNullable(then.get());
		}
		return none();
	}

	@SuppressWarnings("unchecked")
	public static <T> Maybe<T> whenFlat(boolean cond, Supplier<? extends Maybe<? extends T>> then) {
		if (cond) {
			return (Maybe<T>) Objects.requireNonNull(then.get());
		}
		return none();
	}

	public static <T> Maybe<T> fromOptional(Optional<T> optional) {
		// The Optional itself must not be null, and an empty one maps to the shared none.
		if (optional.isPresent()) {
			return Maybe.of(optional.get());
		}
		return none();
	}
}
