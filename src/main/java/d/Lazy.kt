package d

/**
 * A null lock makes the instance synchronize on itself.
 */
public fun <T> lazy(lock: Any?, initializer: () -> T): Lazy<T> =
	SynchronizedLazyImpl(initializer, lock)

public fun <T> lazy(mode: LazyThreadSafetyMode, initializer: () -> T): Lazy<T> =
	when (mode) {
		LazyThreadSafetyMode.SYNCHRONIZED -> SynchronizedLazyImpl(initializer)
		// The initializer may run on several threads, but only the first value is kept.
		LazyThreadSafetyMode.PUBLICATION -> SafePublicationLazyImpl(initializer)
		LazyThreadSafetyMode.NONE -> UnsafeLazyImpl(initializer)
	}

public fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)
