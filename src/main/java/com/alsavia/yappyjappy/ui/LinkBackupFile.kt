package com.alsavia.yappyjappy.ui

import android.content.Context
import com.alsavia.yappyjappy.data.Backup

/** Pull from a freshly linked backup file. */
internal fun linkBackupFile(context: Context) { Backup.autoImport(context) }
