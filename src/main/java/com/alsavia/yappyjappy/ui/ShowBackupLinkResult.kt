/*
 * Shows a short toast saying the backup file was linked, and whether its first write succeeded.
 */
package com.alsavia.yappyjappy.ui

import android.content.Context
import android.widget.Toast

internal fun showBackupLinkResult(context: Context, ok: Boolean) {
    Toast.makeText(
        context,
        if (ok) "Auto-backup enabled — file linked"
        else "Linked, but first write failed",
        Toast.LENGTH_SHORT
    ).show()
}
