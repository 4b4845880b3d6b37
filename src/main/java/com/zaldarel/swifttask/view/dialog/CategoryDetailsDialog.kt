package com.zaldarel.swifttask.view.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Button
import android.widget.ImageButton

import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.TasksPresenter
import com.zaldarel.swifttask.model.Category

/**
 * Details dialog for Categories. Enables to change the color of a Category or to remove it.
 *
 * @param context Context to show the dialog on
 * @param presenter Reference to the presenter to trigger events
 */
class CategoryDetailsDialog(context: Context, val presenter: TasksPresenter) :
    Dialog(context, if (presenter.settings.isDarkTheme) R.style.DetailsDialog_Dark else R.style.DetailsDialog) {

    /**
     * Every assignment refreshes the views at once, so assign only after onCreate has set the
     * layout.
     */
    var category: Category? = null
        set(value) {
            // Assigning null throws in onCategoryChanged because of the non-null assertions there.
            field = value
            onCategoryChanged()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_category_details)

        findViewById<ImageView>(R.id.categoryColor).setOnClickListener {
            showColorPopupMenu()
        }

        findViewById<ImageButton>(R.id.removeCategoryButton).setOnClickListener {
            onRemoveButtonClicked()
        }

        findViewById<Button>(R.id.detailsCloseButton).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Updates the UI on the dialog if the edited Category changed.
     *
     */
    private fun onCategoryChanged() {
        // Color.parseColor throws IllegalArgumentException if the stored color string is not a
        // recognised format.
        val categoryColor = Color.parseColor(category!!.color)

        findViewById<ImageView>(R.id.categoryColor).setColorFilter(categoryColor)
        findViewById<TextView>(R.id.categoryTitle).text = "#${category!!.name}"
    }

    /**
     * Called when the user clicked delete category.
     * Shows a AlertDialog to ask again.
     *
     */
    private fun onRemoveButtonClicked() {
        val dialogTheme =
            if (presenter.settings.isDarkTheme) R.style.AlertDialog_Dark else R.style.AlertDialog

        val builder = AlertDialog.Builder(context, dialogTheme)
        // With no category set, the name is formatted as "null".
        val message = String.format(context.getString(R.string.remove_category), category?.name)

        builder.setMessage(message)
            .setPositiveButton(R.string.yes) { _, _ ->
                presenter.onRemoveCategory(category!!.name)
                // The details dialog closes only on "yes". "No" leaves it open on the same
                // category.
                dismiss()
            }
            .setNegativeButton(R.string.no) { _, _ -> }
            .show()
    }

    /**
     * Updates the color of a Category. Creates and shows a PopupWindow.
     *
     */
    private fun showColorPopupMenu() {
        // Prepare popup menu layout
        val popupView = layoutInflater.inflate(R.layout.menu_grid_picker, null)
        // The popup is focusable, so it takes focus and a touch outside it dismisses it.
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        // Shadow effect
        popupWindow.elevation = 5.0F

        // Show the popup on the category color image view
        popupWindow.showAsDropDown(findViewById(R.id.categoryColor))

        // Add color symbols to the menu
        val grid = popupView.findViewById<GridLayout>(R.id.menuGridLayout)

        // A new popup and grid are inflated on every click, so items are never added twice to the
        // same grid.
        presenter.colorCodes.forEach { colorCode ->
            val item = layoutInflater.inflate(R.layout.menu_task_ic_item, null)
            val icon = item.findViewById<ImageView>(R.id.itemIcon)
            icon.setColorFilter(Color.parseColor(colorCode))

            // Handle click on color symbol
            icon.setOnClickListener {
                // The preview colour here does not change until category is reassigned. A null id
                // throws.
                presenter.onChangeCategoryColor(category?.id!!, colorCode)

                // Close popup menu
                popupWindow.dismiss()
            }

            grid.addView(item)
        }
    }
}
