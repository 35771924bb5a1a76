// Stands in for SearchableItem of the searchable multi-select spinner (com.devstune.searchablemultiselectspinner):
// a row's text, its code, and whether it is ticked.
package com.devstune.searchablemultiselectspinner

data class SearchableItem(var text: String, var code: String) {
    var isSelected: Boolean = false
}
