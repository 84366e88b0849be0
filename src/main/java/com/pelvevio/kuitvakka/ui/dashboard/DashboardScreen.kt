package com.pelvevio.kuitvakka.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvevio.kuitvakka.R
import com.pelvevio.kuitvakka.util.CurrencyUtils.formatAmount
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.flow.Flow

@Composable
fun DashboardScreen(viewModel: DashboardViewModel, currencySymbol: Flow<String>, onReceiptClick: (Long) -> Unit, onNavigateToExpiringWarranties: () -> Unit) {
    val symbol by currencySymbol.collectAsState(initial = "€")
    val budget by viewModel.monthlyBudget.collectAsState()
    val total by viewModel.totalSpending.collectAsState()
    val comparison by viewModel.monthlyComparison.collectAsState()
    val week by viewModel.weekStatistics.collectAsState()
    val byCategory by viewModel.spendingByCategory.collectAsState()
    val recent by viewModel.recentReceipts.collectAsState()
    val folders by viewModel.allFolders.collectAsState()

    LazyColumn(contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 120.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text(stringResource(R.string.dashboard_title), style = MaterialTheme.typography.headlineMedium) }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.monthly_budget_goal), style = MaterialTheme.typography.titleMedium)
                    Text("${formatAmount(comparison.currentMonth, symbol)} / ${formatAmount(budget, symbol)}")
                    LinearProgressIndicator(
                        progress = { if (budget > 0) (comparison.currentMonth / budget).toFloat().coerceIn(0f, 1f) else 0f },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.total_spending), style = MaterialTheme.typography.titleMedium)
                    Text(formatAmount(total, symbol), style = MaterialTheme.typography.headlineSmall)
                    val sign = if (comparison.difference > 0) "+" else ""
                    val percent = comparison.percentChange?.let { " (%+.1f%%)".format(it) }.orEmpty()
                    Text("$sign${formatAmount(comparison.difference, symbol)}$percent ${stringResource(R.string.from_last_month)}")
                }
            }
        }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(formatAmount(week.totalAmount, symbol), style = MaterialTheme.typography.headlineSmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AssistChip(
                            onClick = {},
                            label = { Text(pluralStringResource(R.plurals.receipts_this_week, week.receiptCount, week.receiptCount)) },
                            leadingIcon = ComposableSingletons.receiptIcon
                        )
                        AssistChip(
                            onClick = onNavigateToExpiringWarranties,
                            label = { Text(stringResource(R.string.active_warranties, week.activeWarranties)) },
                            leadingIcon = ComposableSingletons.shieldIcon
                        )
                    }
                }
            }
        }
        if (byCategory.isNotEmpty()) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(stringResource(R.string.spending_by_category), style = MaterialTheme.typography.titleMedium)
                        byCategory.entries.sortedByDescending { it.value }.forEach { (category, amount) ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(category)
                                Text(formatAmount(amount, symbol))
                            }
                        }
                    }
                }
            }
        }
        item { Text(stringResource(R.string.recent_receipts), style = MaterialTheme.typography.titleMedium) }
        if (recent.isEmpty()) {
            item { Text(stringResource(R.string.no_receipts_yet)) }
        }
        items(recent) { receipt ->
            val folder = folders.find { it.id == receipt.folderId }?.name
            Card(onClick = { onReceiptClick(receipt.id) }, modifier = Modifier.fillMaxWidth()) {
                ListItem(
                    headlineContent = { Text(receipt.storeName) },
                    supportingContent = { Text(listOfNotNull(DateFormat.getDateInstance().format(Date(receipt.date)), folder).joinToString(" · ")) },
                    trailingContent = { Text(formatAmount(receipt.amount, receipt.currency), style = MaterialTheme.typography.titleMedium) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
            }
        }
    }
}
