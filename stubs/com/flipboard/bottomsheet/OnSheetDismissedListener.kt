// Stand-in for the bottom sheet's dismissed listener: told when a sheet has been dismissed.
package com.flipboard.bottomsheet

fun interface OnSheetDismissedListener {
    fun onDismissed(bottomSheetLayout: BottomSheetLayout)
}
