package app.dict.fragment

import androidx.fragment.app.Fragment

/**
 * A page whose lazyInit() runs once, when the page is first shown (resumed).
 */
abstract class LazyFragment : Fragment() {
    private var initialized = false

    abstract fun lazyInit()

    override fun onResume() {
        super.onResume()
        if (!initialized) {
            initialized = true
            lazyInit()
        }
    }
}
