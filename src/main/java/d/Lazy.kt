package d

/**
 * A null lock makes the instance synchronize on itself.
 */
public fun <T> lazy(lock: Any?, initializer: () -> T): Lazy<T> =
	kotlin.lazy(lock, initializer)

public fun <T> lazy(mode: LazyThreadSafetyMode, initializer: () -> T): Lazy<T> =
	// PUBLICATION: the initializer may run on several threads, but only the first value is kept.
	kotlin.lazy(mode, initializer)

public fun <T> lazy(initializer: () -> T): Lazy<T> = kotlin.lazy(initializer)
