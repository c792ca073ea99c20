package com.qualadex.android.dialog

import android.os.Bundle

/** Told when a dialog goes, with the result it collected (empty when it was closed without one). */
fun interface OnDismissWithResultListener {
    fun onDismissWithResult(result: Bundle)
}
