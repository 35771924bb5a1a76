// Stands in for SelectionCompleteListener of the searchable multi-select spinner
// (com.devstune.searchablemultiselectspinner): receives the ticked items when the dialog's done button is pressed.
package com.devstune.searchablemultiselectspinner

interface SelectionCompleteListener {
    fun onCompleteSelection(selectedItems: ArrayList<SearchableItem>)
}
