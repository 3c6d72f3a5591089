// Stand-in for the bottom sheet's state listener: told each time the sheet's state changes.
package com.flipboard.bottomsheet

fun interface OnSheetStateChangeListener {
    fun onSheetStateChanged(state: BottomSheetLayout.State)
}
