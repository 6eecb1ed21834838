/*
 * Edits the app settings: provider and its API key, model, the system prompt library, the furigana
 * default and a linked backup file. Each control writes straight to Repo.settings or Repo.prompts
 * and mirrors the value in local Compose state for display. The provider-dependent values are
 * remembered with provider as key, so choosing another provider reloads its key, model and model
 * list. The prompt data is read again whenever promptsVersion is bumped, which every prompt action
 * and each backup step does.
 */
package com.alsavia.yappyjappy.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.alsavia.yappyjappy.data.Backup
import com.alsavia.yappyjappy.data.Provider
import com.alsavia.yappyjappy.data.Repo
import com.alsavia.yappyjappy.net.ModelCatalog
import com.alsavia.yappyjappy.ui.theme.BackgroundGradient
import com.alsavia.yappyjappy.ui.theme.InkSoft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date

/**
 * File-private, so no other file can name these dialog kinds.
 */
private enum class PromptDialog { New, Rename, Delete, History }

@Composable
fun SettingsScreen(nav: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = Repo.settings

    var provider by remember { mutableStateOf(settings.provider) }
    // Keyed on provider: switching provider drops this state and reads the stored key for the new
    // provider.
    var apiKey by remember(provider) { mutableStateOf(settings.apiKey(provider)) }
    var model by remember(provider) { mutableStateOf(settings.model(provider)) }
    // Starts from ModelCatalog's current options for the provider; Refresh replaces them.
    var models by remember(provider) { mutableStateOf(ModelCatalog.options(provider)) }
    var fetched by remember(provider) { mutableStateOf(ModelCatalog.hasFetched(provider)) }

    // Bumped after every change to the prompt library, so the list and the editor read it again.
    var promptsVersion by remember { mutableStateOf(0) }
    // Keyed on promptsVersion, so the list, the active prompt and the editor text are read again
    // after every bump. Any unsaved editor text is replaced by the saved body.
    val prompts = remember(promptsVersion) { Repo.prompts.list() }
    val active = remember(promptsVersion) { Repo.prompts.active(settings) }
    var promptBody by remember(promptsVersion) { mutableStateOf(active.body) }
    var dialog by remember { mutableStateOf<PromptDialog?>(null) }

    var furiganaDefault by remember { mutableStateOf(settings.furiganaDefault) }
    var backupUri by remember { mutableStateOf(settings.autoBackupUri) }

    // A null uri means the picker was closed without choosing a file.
    val pickBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Persistable read and write permission lets the stored uri string be used again after a
        // restart.
        context.contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        settings.autoBackupUri = uri.toString()
        backupUri = uri.toString()
        // Linking and export run on IO, while the version bump and the result message go back to
        // Main. The bump makes the prompt card read storage again.
        scope.launch(Dispatchers.IO) {
            linkBackupFile(context)
            val ok = Backup.exportNow(context)
            withContext(Dispatchers.Main) {
                promptsVersion++
                showBackupLinkResult(context, ok)
            }
        }
    }

    Column(Modifier.fillMaxSize().background(BackgroundGradient)) {
        GradientHeader(title = "設定 · Settings", subtitle = "${provider.label} · $model", onBack = { nav.popBackStack() })
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SettingsCard("Provider") {
                // Stores the new provider, then sets local state, which re-keys the remembered
                // key, model and model list.
                Provider.entries.forEach { p ->
                    Choice(p.label, p == provider) { settings.provider = p; provider = p }
                }
                // Every keystroke saves the key for the current provider, so refresh below reads
                // the latest value from settings.
                OutlinedTextField(
                    apiKey,
                    { apiKey = it; settings.setApiKey(provider, it) },
                    Modifier.fillMaxWidth(),
                    label = { Text("API key") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
            }

            SettingsCard("Model") {
                Text(if (fetched) "Live list from the provider" else "Presets — refresh for the live list", fontSize = 12.sp, color = InkSoft)
                models.forEach { m ->
                    Choice(m, m == model) { settings.setModel(provider, m); model = m }
                }
                // The provider is captured before the fetch. If the user switches provider before
                // it returns, the result is not shown, so one provider's models never appear under
                // another.
                TextButton(onClick = {
                    val p = provider
                    scope.launch(Dispatchers.Main) {
                        val options = ModelCatalog.refresh(p, settings.apiKey(p))
                        if (p == provider) { models = options; fetched = ModelCatalog.hasFetched(p) }
                    }
                }) { Text("Refresh models") }
            }

            SettingsCard("Prompts") {
                prompts.forEach { p ->
                    Choice(p.name, p.id == active.id) { settings.activePromptId = p.id; promptsVersion++ }
                }
                // The label shows the name of the active prompt being edited.
                OutlinedTextField(promptBody, { promptBody = it }, Modifier.fillMaxWidth(), label = { Text(active.name) }, maxLines = 10)
                Row {
                    // Save is enabled only while the editor text differs from the stored body.
                    TextButton(
                        enabled = promptBody != active.body,
                        onClick = { Repo.prompts.update(active.id, active.name, promptBody); promptsVersion++ },
                    ) { Text("Save") }
                    TextButton(onClick = { dialog = PromptDialog.New }) { Text("New") }
                    TextButton(onClick = { dialog = PromptDialog.Rename }) { Text("Rename") }
                    TextButton(onClick = { dialog = PromptDialog.Delete }) { Text("Delete") }
                    TextButton(onClick = { dialog = PromptDialog.History }) { Text("History") }
                }
            }

            SettingsCard("Furigana") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Show readings by default", Modifier.weight(1f))
                    Switch(furiganaDefault, { settings.furiganaDefault = it; furiganaDefault = it })
                }
            }

            SettingsCard("Backup file") {
                // Shows the raw uri string, or "Not linked" before a file is chosen.
                Text(backupUri ?: "Not linked", fontSize = 12.sp, color = InkSoft, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Row {
                    TextButton(onClick = { pickBackup.launch(arrayOf("*/*")) }) { Text("Link backup file") }
                    if (backupUri != null) {
                        // Sync appears only once a file is linked; after it, prompts are read
                        // again on Main.
                        TextButton(onClick = {
                            scope.launch(Dispatchers.IO) {
                                syncBackup(context)
                                withContext(Dispatchers.Main) { promptsVersion++ }
                            }
                        }) { Text("Sync") }
                    }
                }
            }
        }
    }

    // Used by the confirming actions, which change the prompt library; Cancel and outside taps
    // only clear dialog, because nothing was written.
    val close = { dialog = null; promptsVersion++ }
    when (dialog) {
        PromptDialog.New -> {
            // These remembers sit inside the branch and are dropped when dialog changes, so each
            // New starts with empty fields.
            var name by remember { mutableStateOf("") }
            var body by remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { dialog = null },
                title = { Text("New prompt") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(name, { name = it }, label = { Text("Name") })
                        OutlinedTextField(body, { body = it }, label = { Text("Prompt text") }, maxLines = 8)
                    }
                },
                confirmButton = { TextButton(onClick = { Repo.prompts.create(settings, name, body); close() }) { Text("Create") } },
                dismissButton = { TextButton(onClick = { dialog = null }) { Text("Cancel") } },
            )
        }
        PromptDialog.Rename -> {
            // Starts from the active prompt's name; the update keeps its current body.
            var name by remember { mutableStateOf(active.name) }
            AlertDialog(
                onDismissRequest = { dialog = null },
                title = { Text("Rename prompt") },
                text = { OutlinedTextField(name, { name = it }, label = { Text("Name") }) },
                confirmButton = { TextButton(onClick = { Repo.prompts.update(active.id, name, active.body); close() }) { Text("Rename") } },
                dismissButton = { TextButton(onClick = { dialog = null }) { Text("Cancel") } },
            )
        }
        // Deletes the active prompt; settings is passed along with the id to Repo.prompts.delete.
        PromptDialog.Delete -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text("Delete “${active.name}”?") },
            confirmButton = { TextButton(onClick = { Repo.prompts.delete(settings, active.id); close() }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text("Cancel") } },
        )
        PromptDialog.History -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text("History of “${active.name}”") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // versions holds earlier saves of the active prompt; Restore hands one to
                    // restoreVersion and then reads the prompts again.
                    if (active.versions.isEmpty()) Text("No earlier versions")
                    active.versions.forEach { v ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // savedAt is used as epoch milliseconds and formatted in the
                                // device's default locale and time zone.
                                Text(DateFormat.getDateTimeInstance().format(Date(v.savedAt)), fontSize = 12.sp, color = InkSoft)
                                Text(v.body, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
                            }
                            TextButton(onClick = { Repo.prompts.restoreVersion(active.id, v); close() }) { Text("Restore") }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { dialog = null }) { Text("Close") } },
        )
        // No dialog open, so nothing is drawn.
        null -> {}
    }
}

/**
 * A white card with a bold title above the given column content.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // Both the row and the radio call onClick, so tapping the label selects as well.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick)
        Text(label)
    }
}
