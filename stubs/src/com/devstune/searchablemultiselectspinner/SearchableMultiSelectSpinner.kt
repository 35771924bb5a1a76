// Stands in for SearchableMultiSelectSpinner of the searchable multi-select spinner
// (com.devstune.searchablemultiselectspinner): a dialog listing the items with a search field that filters them
// by the typed text; ticks are kept in each item's isSelected, and the done button hands the ticked items to the
// listener.
package com.devstune.searchablemultiselectspinner

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView

class SearchableMultiSelectSpinner {

    companion object {
        @JvmStatic
        fun show(
            context: Context,
            title: String,
            doneButtonText: String,
            searchableItems: MutableList<SearchableItem>,
            selectionCompleteListener: SelectionCompleteListener
        ) {
            val padding = (16 * context.resources.displayMetrics.density).toInt()
            val rows = LinearLayout(context)
            rows.orientation = LinearLayout.VERTICAL
            val checkBoxes = searchableItems.map { item ->
                val checkBox = CheckBox(context)
                checkBox.text = item.text
                checkBox.isChecked = item.isSelected
                checkBox.setOnCheckedChangeListener { _, isChecked -> item.isSelected = isChecked }
                rows.addView(checkBox)
                checkBox
            }

            val search = EditText(context)
            search.setHint(android.R.string.search_go)
            search.setSingleLine()
            search.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val query = s.toString().trim()
                    searchableItems.forEachIndexed { index, item ->
                        val matches = item.text.contains(query, ignoreCase = true)
                        checkBoxes[index].visibility = if (matches) View.VISIBLE else View.GONE
                    }
                }
            })

            val scroll = ScrollView(context)
            scroll.addView(rows)
            val content = LinearLayout(context)
            content.orientation = LinearLayout.VERTICAL
            content.setPadding(padding, padding / 2, padding, 0)
            content.addView(search)
            content.addView(scroll)

            AlertDialog.Builder(context)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(doneButtonText) { _, _ ->
                    val selectedItems = ArrayList<SearchableItem>()
                    searchableItems.filterTo(selectedItems) { it.isSelected }
                    selectionCompleteListener.onCompleteSelection(selectedItems)
                }
                .show()
        }
    }
}
