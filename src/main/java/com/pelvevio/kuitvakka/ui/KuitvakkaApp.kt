/*
 * Builds the app's top-level shell: an adaptive navigation suite with four top-level tabs, wrapped
 * around a scaffold whose content is the nav host. Navigation works by mutating the shared
 * backStack list, whose last entry is the current screen. The tab items and the floating action
 * button both read that entry, then replace or extend the list. Pending shared URIs and their
 * consumed callback are passed unchanged to the nav host.
 */
package com.pelvevio.kuitvakka.ui

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevio.kuitvakka.data.ReceiptDao
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import com.pelvevio.kuitvakka.ui.common.shinyBorder
import com.pelvevio.kuitvakka.ui.navigation.Destination
import com.pelvevio.kuitvakka.ui.navigation.KuitvakkaNavHost
import com.pelvevio.kuitvakka.ui.theme.LocalIsFancyTheme

@Composable
fun KuitvakkaApp(
    receiptDao: ReceiptDao,
    userPreferencesRepository: UserPreferencesRepository,
    backStack: MutableList<Destination>,
    pendingSharedUris: List<Uri> = emptyList(),
    onSharedUrisConsumed: () -> Unit = {},
) {
    // last() throws on an empty list, so the caller must pass a non-empty back stack. Each tab
    // handler below refills the stack right after clearing it, so it is never left empty.
    val currentDestination = backStack.last()
    val isFancy = LocalIsFancyTheme.current

    // Keyed on currentDestination so the selected flags and the guard checks in each onClick are
    // rebuilt when the top entry changes; without the key they would compare against a stale
    // destination.
    val navigationSuiteItems: NavigationSuiteScope.() -> Unit = remember(currentDestination, backStack) {
        {
        item(
            selected = currentDestination == Destination.Dashboard,
            onClick = {
                if (currentDestination != Destination.Dashboard) {
                    // The Wallet tab resets the stack to Dashboard alone, dropping every screen
                    // above it.
                    backStack.apply {
                        clear()
                        add(Destination.Dashboard)
                    }
                }
            },
            icon = { Icon(Icons.Default.AccountBalanceWallet, contentDescription = null) },
            label = { Text("Wallet") },
        )
        item(
            selected = currentDestination is Destination.ReceiptList,
            onClick = {
                if (currentDestination !is Destination.ReceiptList) {
                    // Each other tab rebuilds the stack as Dashboard plus the target, so going
                    // back from a tab lands on Dashboard. For example, [Dashboard, ReceiptList,
                    // ReceiptEntry] becomes [Dashboard, Analytics] after tapping Analytics.
                    backStack.apply {
                        clear()
                        add(Destination.Dashboard)
                        add(Destination.ReceiptList())
                    }
                }
            },
            icon = { Icon(Icons.AutoMirrored.Filled.ReceiptLong, contentDescription = null) },
            label = { Text("Receipts") },
        )
        item(
            selected = currentDestination == Destination.Analytics,
            onClick = {
                if (currentDestination != Destination.Analytics) {
                    backStack.apply {
                        clear()
                        add(Destination.Dashboard)
                        add(Destination.Analytics)
                    }
                }
            },
            icon = { Icon(Icons.Default.BarChart, contentDescription = null) },
            label = { Text("Analytics") },
        )
        item(
            selected = currentDestination == Destination.Settings,
            onClick = {
                if (currentDestination != Destination.Settings) {
                    backStack.apply {
                        clear()
                        add(Destination.Dashboard)
                        add(Destination.Settings)
                    }
                }
            },
            icon = { Icon(Icons.Default.Settings, contentDescription = null) },
            label = { Text("Settings") },
        )
        }
    }

    // The navigation suite scaffold picks the bar, rail or drawer form from the window size, while
    // the items stay the same.
    NavigationSuiteScaffold(
        navigationSuiteItems = navigationSuiteItems,
    ) {
        Scaffold(
            floatingActionButton = {
                if (currentDestination != Destination.ReceiptEntry &&
                    currentDestination != Destination.Settings
                ) {
                    // The fancy theme uses surface and primary colours with a shiny border.
                    // Otherwise the tertiary container pair is used.
                    val fabContainerColor = if (isFancy) {
                        MaterialTheme.colorScheme.surface
                    } else {
                        MaterialTheme.colorScheme.tertiaryContainer
                    }
                    val fabContentColor = if (isFancy) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onTertiaryContainer
                    }
                    // The same shape goes to both the border modifier and the button, so the
                    // border follows the button's rounded corners.
                    val fabShape = RoundedCornerShape(28.dp)
                    val fabModifier = Modifier.shinyBorder(isFancy, fabShape)
                    // Pushes ReceiptEntry on top of the current stack without clearing it, so
                    // going back returns to the screen the button was pressed on.
                    val onFabClick: () -> Unit = remember(backStack) {
                        { backStack.add(Destination.ReceiptEntry) }
                    }
                    LargeFloatingActionButton(
                        onClick = onFabClick,
                        modifier = fabModifier,
                        shape = fabShape,
                        containerColor = fabContainerColor,
                        contentColor = fabContentColor,
                        content = { Icon(Icons.Default.Add, null) },
                    )
                }
            },
        ) { innerPadding ->
            KuitvakkaNavHost(
                backStack = backStack,
                receiptDao = receiptDao,
                userPreferencesRepository = userPreferencesRepository,
                modifier = Modifier.padding(innerPadding),
                pendingSharedUris = pendingSharedUris,
                onSharedUrisConsumed = onSharedUrisConsumed,
            )
        }
    }
}
