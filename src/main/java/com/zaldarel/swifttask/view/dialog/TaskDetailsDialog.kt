/*
 * Shows one task's details in a themed dialog and routes the user's actions on that task to the
 * presenter. onCreate inflates the layout and wires the listeners that do not depend on the task:
 * close, copy name and note, remove, done, and the colour swatch that opens the icon picker. Each
 * assignment to task runs onTaskChanged, which fills every row and rewires share and edit. Views
 * are found by id, so task should be assigned only after the content view exists. Every action
 * identifies the task to the presenter by its id.
 */
package com.zaldarel.swifttask.view.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zaldarel.swifttask.MainActivity
import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.TasksPresenter
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.util.MaterialColorHelper

import org.jetbrains.anko.itemsSequence

/**
 * The style is picked once, from the dark-theme setting at construction, so a later change to that
 * setting does not affect an existing dialog.
 */
class TaskDetailsDialog(context: Context, val presenter: TasksPresenter):
  Dialog(context, if(presenter.settings.isDarkTheme) R.style.DetailsDialog_Dark else R.style.DetailsDialog) {

  /**
   * Read as a string so it can go through Color.parseColor like a category colour.
   */
  private val DEFAULT_COLOR = context.getString(R.color.defaultTaskColor)

  var task: Task? = null
    set(value) {
      field = value
      // Every assignment re-renders, even if the same task is assigned again.
      onTaskChanged()
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.dialog_task_details)

    // The swatch doubles as the entry point to the icon grid picker.
    this.findViewById<ImageView>(R.id.taskColor).setOnClickListener { showIconPopupMenu() }
    this.findViewById<Button>(R.id.detailsCloseButton).setOnClickListener { this.dismiss() }

    // Copies the label's displayed text at the moment of the long press, not a stored value.
    this.findViewById<TextView>(R.id.detailsNameLabel).setOnLongClickListener {
      // Gets a handle to the clipboard service.
      val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      // Creates a new text clip to put on the clipboard
      val clip = ClipData.newPlainText("task name", this.findViewById<TextView>(R.id.detailsNameLabel).text)
      // Set the clipboard's primary clip.
      clipboard.setPrimaryClip(clip)
      // Toast
      Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
      // Returning true consumes the long press, so no normal click follows it.
      true
    }
    this.findViewById<TextView>(R.id.detailsNoteLabel).setOnLongClickListener {
      // Gets a handle to the clipboard service.
      val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      // Creates a new text clip to put on the clipboard
      val clip = ClipData.newPlainText("task note", this.findViewById<TextView>(R.id.detailsNoteLabel).text)
      // Set the clipboard's primary clip.
      clipboard.setPrimaryClip(clip)
      // Toast
      Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
      true
    }
    this.findViewById<Button>(R.id.detailsRemoveButton).setOnClickListener {
      onRemoveButtonClicked()
    }

    this.findViewById<FloatingActionButton>(R.id.detailsDoneButton).setOnClickListener {
      // The dialog is dismissed before the presenter is told, and task must have been assigned or
      // the non-null assertion throws.
      this.dismiss()

      // Update Task
      presenter.onTaskDoneStateChanged(task!!.id, true)
    }
  }

  /**
   * Rows whose data is empty are set to GONE, so the remaining rows close up instead of leaving
   * gaps.
   */
  private fun onTaskChanged() {
    this.findViewById<TextView>(R.id.detailsNameLabel).text = task?.name

    // Color
    val color = if(task?.sortedCategory?.color != null) task?.sortedCategory?.color else DEFAULT_COLOR
    // Picks the icon tint: on a dark swatch the icon is drawn in colorPrimary, otherwise in black,
    // so it stays readable.
    val isDarkColor = color != null && MaterialColorHelper.isDarkColor(color)

    // Set accent color
    if (color != null) {
      this.findViewById<ImageView>(R.id.taskColor).setColorFilter(Color.parseColor(color))
    }

    // Icon
    val icon = task?.icon
    if(icon != null) {
      // Get drawable
      val iconId = context.resources.getIdentifier(icon, "drawable", context.packageName)
      this.findViewById<ImageView>(R.id.taskIcon).setImageResource(iconId)
      // Set correct color filer
      val iconColor = if(isDarkColor) ContextCompat.getColor(context, R.color.colorPrimary)
      else ContextCompat.getColor(context, R.color.colorBlack)
      this.findViewById<ImageView>(R.id.taskIcon).setColorFilter(iconColor)
      // show icon
      this.findViewById<ImageView>(R.id.taskIcon).visibility = View.VISIBLE
    } else {
      // Dont show icon
      this.findViewById<ImageView>(R.id.taskIcon).visibility = View.INVISIBLE
    }

    // Recurring
    this.findViewById<ImageView>(R.id.taskRecurring).visibility = if(task!!.isRecurring) View.VISIBLE else View.GONE

    // Categories
    if(task!!.categories.isEmpty()) {
      // The categories row is shown only when the task has at least one category.
      this.findViewById<LinearLayout>(R.id.detailsCategoriesRow).visibility = View.GONE
    } else {
      this.findViewById<LinearLayout>(R.id.detailsCategoriesRow).visibility = View.VISIBLE
      this.findViewById<TextView>(R.id.detailsCategoriesLabel).text = task?.getCategoriesAsString()
    }

    // Dates
    if(task!!.dates.isEmpty()) {
      this.findViewById<LinearLayout>(R.id.detailsDatesRow).visibility = View.GONE
    } else {
      this.findViewById<LinearLayout>(R.id.detailsDatesRow).visibility = View.VISIBLE
      // Date formatting follows the American-date setting at the time of rendering.
      this.findViewById<TextView>(R.id.detailsDatesLabel).text = task?.getDatesAsString(context, presenter.settings.isUseAmericanDate)
    }

    // Locations
    if(task!!.locations.isEmpty()) {
      this.findViewById<LinearLayout>(R.id.detailsLocationsRow).visibility = View.GONE
    } else {
      this.findViewById<LinearLayout>(R.id.detailsLocationsRow).visibility = View.VISIBLE
      this.findViewById<TextView>(R.id.detailsLocationsLabel).text = task?.getLocationsAsString()
    }

    // Note
    if(task!!.note.isEmpty()) {
      this.findViewById<LinearLayout>(R.id.detailsNoteRow).visibility = View.GONE
    } else {
      this.findViewById<LinearLayout>(R.id.detailsNoteRow).visibility = View.VISIBLE
      this.findViewById<TextView>(R.id.detailsNoteLabel).text = task?.note
    }

    // Share and edit are wired here instead of in onCreate; each render replaces the previous
    // listener.
    this.findViewById<FloatingActionButton>(R.id.detailsShareButton).setOnClickListener {
      val mimeType = "text/plain"
      val title = task?.name

      // The builder is created from the static MainActivity reference, which must be non-null when
      // the button is tapped.
      val shareIntentBuilder = ShareCompat.IntentBuilder.from(MainActivity.mThis!!)
        .setType(mimeType)

      // data
      shareIntentBuilder.setText(title)

      // open
      shareIntentBuilder.startChooser()
    }
    this.findViewById<FloatingActionButton>(R.id.detailsEditButton).setOnClickListener {
      // Any pending reminder is cancelled before the editor opens, since the edit can change what
      // it refers to.
      this.dismiss()

      // Cancel notification on change
      NotificationBuilder.cancelReminderNotification(context, task!!.id)

      presenter.onOpenEditTask(task!!.id)
    }
  }

  /**
   * Removal needs confirmation; answering no just closes the alert.
   */
  private fun onRemoveButtonClicked() {
    val theme = if(presenter.settings.isDarkTheme) R.style.AlertDialog_Dark else R.style.AlertDialog
    AlertDialog.Builder(context, theme)
      .setTitle(R.string.remove_task_title)
      .setMessage(R.string.remove_task_text)
      .setPositiveButton(R.string.yes) { _, _ ->
        presenter.onRemoveTask(task?.id)
        // Dismissed only after the presenter has been asked to remove the task.
        this.dismiss()
      }
      .setNegativeButton(R.string.no) { _, _ ->
        // Dont remove
      }
      .show()
  }

  /**
   * Builds a grid of icons from a menu resource and shows it under the colour swatch.
   */
  private fun showIconPopupMenu() {
    val popUpView: View = layoutInflater.inflate(R.layout.menu_grid_picker, null)

    // Passing true makes the popup focusable, so it takes input focus away from the dialog while
    // it is open.
    val popupWindow = PopupWindow(
      popUpView,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      true
    )
    popupWindow.elevation = 5.0f
    popupWindow.showAsDropDown(this.findViewById<ImageView>(R.id.taskColor))

    // The PopupMenu is never shown; it only supplies an empty Menu for the menu resource to be
    // inflated into.
    val menuBuilder = PopupMenu(context, null).menu
    (presenter.context as MainActivity).menuInflater.inflate(R.menu.menu_task_icons, menuBuilder)
    popUpView.findViewById<GridLayout>(R.id.menuGridLayout).apply {
      // One grid cell is added per menu item, in the menu's order.
      for (item in menuBuilder.itemsSequence()) {
        val itemView = layoutInflater.inflate(R.layout.menu_task_ic_item, null)
        val itemIcon = itemView.findViewById<ImageView>(R.id.itemIcon)

        // getResourceName gives "package:id/entry", so splitting on "/" leaves two parts, e.g.
        // "com.zaldarel.swifttask:id/alarm" becomes "task_alarm". Entry "none" maps to an empty
        // id instead.
        val itemTitle = context.resources.getResourceName(item.itemId)
        val splitTitle = itemTitle.split("/")

        // The grid icons are tinted by theme, unlike the task icon, which is tinted by swatch
        // darkness.
        val iconColor = if(presenter.settings.isDarkTheme) ContextCompat.getColor(context, R.color.colorPrimary)
        else ContextCompat.getColor(context, R.color.colorBlack)

        itemIcon.setImageDrawable(item.icon)
        itemIcon.setColorFilter(iconColor)

        // Only names that split into exactly two parts get a click handler; any other item still
        // shows its icon but does nothing when tapped.
        if(splitTitle.size == 2) {
          val iconId = if(splitTitle[1] == "none") "" else "task_${splitTitle[1]}"

          itemIcon.apply {
            setOnClickListener {
              // Only the presenter receives the new icon; this dialog's views change only when
              // task is assigned again.
              presenter.onChangeTaskIcon(task!!.id, iconId)
              popupWindow
                .dismiss()
            }
          }
        }
        // The cell is added whether or not it received a click handler.
        addView(itemView)
      }
    }
  }

}
