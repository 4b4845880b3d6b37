/*
 * Fills the category and location suggestion fields of the task editing activity. Invoked with an
 * Anko async context, it queries both DAOs off the main thread and keeps only the names in
 * activity.allCategories and activity.allLocations. It then switches to the UI thread to attach a
 * one-line dropdown adapter to each AutoCompleteTextView, and picking a suggestion calls the
 * activity's matching add handler.
 */
package com.zaldarel.swifttask

import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.view.View
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class CategoryLocationLoader (private val activity: CreateEditTaskActivity) : (AnkoAsyncContext<CreateEditTaskActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<CreateEditTaskActivity>) {
        // load all registered categories for the auto complete
        val dbCategories = activity.database.categoryDao().getAll()
        // Both name lists are assigned before the UI block is queued, so the adapters below are
        // built from them; an empty table gives an empty dropdown.
        activity.allCategories = dbCategories.map { it.name }
        // load all locations
        val dbLocations = activity.database.locationDao().getAll()
        activity.allLocations = dbLocations.map { it.name }
        ctx.uiThread {
            // it is the activity held by the async context, used here as the adapter's Context.
            val catStringAdapter: ArrayAdapter<String> = ArrayAdapter(it, android.R.layout.simple_dropdown_item_1line, activity.allCategories)
            val addCategoryText = activity.findViewById<AutoCompleteTextView>(R.id.addCategoryText)
            addCategoryText.setAdapter(catStringAdapter)
            // Selecting a dropdown item calls onAddCategory.
            addCategoryText.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    activity.onAddCategory()
                }
            })
            val locStringAdapter: ArrayAdapter<String> = ArrayAdapter(it, android.R.layout.simple_dropdown_item_1line, activity.allLocations)
            val addLocationText = activity.findViewById<AutoCompleteTextView>(R.id.addLocationText)
            addLocationText.setAdapter(locStringAdapter)
            // Selecting a dropdown item calls onAddLocation.
            addLocationText.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    activity.onAddLocation()
                }
            })
        }
    }
}
