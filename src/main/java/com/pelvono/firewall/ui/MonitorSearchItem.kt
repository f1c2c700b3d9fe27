/*
 * Draws the monitor's search row: a text field bound two ways to the shared searchState, and a
 * delete button that empties the connection monitor. Every keystroke writes the whole field text
 * back into searchState. The field also reads its value from that same state, so any reader of
 * searchState sees each edit on the next recomposition. Clearing calls
 * ConnectionMonitorStore.clear() directly, with no confirmation step.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvono.firewall.R
import com.pelvono.firewall.vpn.ConnectionMonitorStore

/** List item with the search field and the button that clears the monitor log. */
internal class MonitorSearchItem(
  private val searchState: MutableState<String>,
  private val monitor: ConnectionMonitorStore
) {
  /**
   * Called from a LazyColumn item with that item's scope. itemScope is not used here.
   */
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // The field takes weight 1f, so it fills the space left after the icon button and the 8 dp
    // gap. singleLine keeps the input on one line, and the placeholder shows only while
    // searchState is empty. The search icon has a null content description, so accessibility
    // services skip it. The delete icon is labelled with the clear_logs string resource. The
    // delete button is always enabled, even when the log is already empty, unlike the export
    // buttons.
    Row(
      modifier = Modifier,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
      content = {
        OutlinedTextField(
          value = searchState.value,
          onValueChange = { searchState.value = it },
          modifier = Modifier.weight(1f),
          placeholder = { Text(text = "Search connections, processes…", fontSize = 12.sp) },
          leadingIcon = { Icon(
            imageVector = Icons.Outlined.Search,
            modifier = Modifier.size(18.dp),
            contentDescription = null
          ) },
          trailingIcon = null,
          isError = false,
          visualTransformation = VisualTransformation.None,
          keyboardOptions = KeyboardOptions.Default,
          keyboardActions = KeyboardActions(),
          enabled = true,
          readOnly = false,
          supportingText = null,
          shape = MaterialTheme.shapes.large,
          interactionSource = null,
          minLines = 1,
          maxLines = 1,
          singleLine = true,
          label = null,
          colors = OutlinedTextFieldDefaults.colors()
        )
        IconButton(
          onClick = { monitor.clear() },
          modifier = Modifier,
          enabled = true,
          colors = IconButtonDefaults.iconButtonColors(),
          interactionSource = null,
          content = { Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = stringResource(R.string.clear_logs)
          ) }
        )
      }
    )
  }
}
