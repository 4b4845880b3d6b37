/*
 * Feeds a gesture-enabled RecyclerView with one flat list of tasks in which placeholder items act
 * as category headings and the other items are task rows. getItemViewType sorts each item into a
 * heading, open-task or done-task type, and onCreateViewHolder inflates the matching layout and
 * holder, which sets whether the row can be dragged. onBindViewHolder fills the row through
 * private setup helpers that read display options from presenter.settings at bind time. Clicks,
 * pin changes, checkbox changes and removals are sent back to the presenter rather than changing
 * the list here.
 */
package com.zaldarel.swifttask.view.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.TasksPresenter
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.util.MaterialColorHelper
import com.zaldarel.swifttask.util.checkbox.CircleCheckBox
import com.thesurix.gesturerecycler.GestureAdapter
import com.thesurix.gesturerecycler.GestureViewHolder
import org.jetbrains.anko.alert

class CategoryTaskRecyclerViewAdapter(
    private val presenter: TasksPresenter,
    private val context: Context,
    tasks: ArrayList<Task>
) : GestureAdapter<Task, GestureViewHolder>() {

    /**
     * These three values link getItemViewType to onCreateViewHolder, and any value other than 0 or
     * 1 falls to the done-task holder.
     */
    private val VIEWTYPE_TITLE = 0
    private val VIEWTYPE_TASK_TODO = 1
    private val VIEWTYPE_TASK_DONE = 2
    /**
     * Read from a colour resource as a string so that it can be used in place of a category colour
     * and go through the same Color.parseColor call.
     */
    private val DEFAULT_COLOR: String

    init {
        // Hands the list to GestureAdapter, which getItem(position) reads during binding and
        // typing.
        setData(tasks)
        DEFAULT_COLOR = context.getString(R.color.defaultTaskColor)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GestureViewHolder {
        return when (viewType) {
            VIEWTYPE_TITLE -> CategoryTitleViewHolder(
                getPlaceholderView(parent)
            )
            VIEWTYPE_TASK_TODO -> CategoryTaskTodoViewHolder(
                getTaskItemView(parent)
            )
            else -> CategoryTaskDoneViewHolder(getTaskItemView(parent))
        }
    }

    /**
     * Heading rows can be neither dragged nor swiped, so they stay where they are in the list.
     */
    class CategoryTitleViewHolder(val view: View) : GestureViewHolder(view) {
        override fun canDrag(): Boolean {
            return false
        }

        override fun canSwipe(): Boolean {
            return false
        }
    }

    /**
     * Only open tasks can be dragged for reordering, and no row type allows swiping.
     */
    class CategoryTaskTodoViewHolder(val view: View) : GestureViewHolder(view) {
        override fun canDrag(): Boolean {
            return true
        }

        override fun canSwipe(): Boolean {
            return false
        }
    }

    class CategoryTaskDoneViewHolder(val view: View) : GestureViewHolder(view) {
        override fun canDrag(): Boolean {
            return false
        }

        override fun canSwipe(): Boolean {
            return false
        }
    }

    override fun onBindViewHolder(holder: GestureViewHolder, position: Int) {
        val task = getItem(position)
        // The category colour wins when present. A task with no sorted category, or one whose
        // category colour is null, uses DEFAULT_COLOR.
        val color =
            if (task.sortedCategory?.color != null) task.sortedCategory?.color else DEFAULT_COLOR
        val isDark = color != null && MaterialColorHelper.isDarkColor(color)
        if (task.isPlaceholder) {
            // A heading without a category id shows the uncategorized string, otherwise "#" plus
            // the name, so a category named Work shows "#Work". The same text is later passed to
            // onNewTaskClicked.
            val placeholderText =
                if (task.sortedCategory?.id == null) context.getText(R.string.uncategorized).toString() else "#${task.sortedCategory?.name}"
            setPlaceholderContent(holder.itemView, placeholderText, task.sortedCategory?.id)
            setupPlaceholderButton(holder.itemView, task, task.sortedCategory?.id == null, placeholderText)
        } else {
            setTaskName(holder.itemView, task)
            setTaskDetails(holder.itemView, task)
            // Throws if the chosen colour string cannot be parsed.
            adaptColors(holder.itemView, Color.parseColor(color))
            setAndAdaptIcon(holder.itemView, task.icon, isDark)
            setupPinButton(holder.itemView, task)
            setupRecurringArrow(holder.itemView, task.isRecurring)
            setupCheckbox(holder.itemView, task)
            setupRemoveButton(holder.itemView, task)
        }
        // Done tasks get no item click listener here, and a recycled row drops the one it had.
        if (!task.isDone) {
            holder.itemView.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(clickedView: View) {
                        presenter.onItemClick(task)
                    }
                })
        } else {
            holder.itemView.setOnClickListener(null)
            // Setting a non-null listener makes a view clickable, but clearing it does not undo
            // that, so clickability is switched off explicitly.
            holder.itemView.isClickable = false
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Placeholders are checked first, so a placeholder that is also marked done still gets
            // the heading type.
            getItem(position).isPlaceholder -> VIEWTYPE_TITLE
            getItem(position).isDone -> VIEWTYPE_TASK_DONE
            else -> VIEWTYPE_TASK_TODO
        }
    }

    private fun getPlaceholderView(parent: ViewGroup): View {
        return LayoutInflater.from(parent.context)
            .inflate(R.layout.tasklist_title_category, parent, false)
    }

    private fun setPlaceholderContent(view: View, text: String, sortedCategoryId: Int?) {
        val categoryHeading = view.findViewById<TextView>(R.id.categoryText)
        categoryHeading?.text = text

        // The uncategorized heading gets a plain background, while category headings use a
        // selector drawable.
        view.background =
            if (sortedCategoryId == null)
                context.getDrawable(R.drawable.tasklist_title_background)
            else
                context.getDrawable(R.drawable.title_selector)
    }

    private fun setupPlaceholderButton(view: View, task: Task, hide: Boolean, text: String) {
        val btn = view.findViewById<ImageButton>(R.id.categoryAdd)
        // The add button is hidden on done headings and on the uncategorized heading, which has no
        // category to pass.
        if (task.isDone || hide) {
            btn.visibility = View.GONE
        } else {
            btn.visibility = View.VISIBLE
            btn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(clickedView: View) {
                    presenter.onNewTaskClicked(text)
                }
            })
        }
    }

    private fun getTaskItemView(parent: ViewGroup): View {
        return LayoutInflater.from(parent.context)
            .inflate(R.layout.tasklist_item_category, parent, false)
    }

    private fun setTaskName(view: View, task: Task) {
        val nameText = view.findViewById<TextView>(R.id.taskName)
        nameText?.text = task.name
        if (task.isDone) {
            // The flag is added with a bitwise OR so that the other paint flags of the text stay
            // set.
            nameText.paintFlags = nameText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }
    }

    private fun setTaskDetails(view: View, task: Task) {
        val detailsLine1Text: TextView = view.findViewById(R.id.taskDetailsLine1)
        val detailsLine2Text: TextView = view.findViewById(R.id.taskDetailsLine2)

        // Each detail line shows only when its setting is on and the task has entries. Otherwise
        // it is GONE and takes no space in the row.
        if (presenter.settings.isShowDates && !task.dates.isEmpty()) {
            detailsLine1Text.text = task.getDatesAsOneLineString(context, presenter.settings.isUseAmericanDate)
            detailsLine1Text.visibility = View.VISIBLE
        } else {
            detailsLine1Text.visibility = View.GONE
        }

        if (presenter.settings.isShowLocations && !task.locations.isEmpty()) {
            detailsLine2Text.text = task.getLocationsAsOneLineString(context)
            detailsLine2Text.visibility = View.VISIBLE
        } else {
            detailsLine2Text.visibility = View.GONE
        }
    }

    private fun adaptColors(view: View, color: Int) {
        val viewBg = view.findViewById<ImageView>(R.id.viewBg)
        viewBg.setColorFilter(color)
        val layoutTaskButtons = view.findViewById<LinearLayout>(R.id.taskButtonLayout)
        // The light button background is applied only when the dark theme is off.
        if (!presenter.settings.isDarkTheme)  {
            layoutTaskButtons.setBackgroundResource(R.drawable.widget_tasklist_buttons_background_light)
        }
    }

    private fun setupRecurringArrow(view: View, isRecurring: Boolean) {
        val recurringArrow = view.findViewById<ImageView>(R.id.ic_recurring_task)
        recurringArrow.visibility = if (isRecurring) View.VISIBLE else View.GONE
    }

    private fun setAndAdaptIcon(view: View, icon: String?, isDarkColor: Boolean) {
        val ivTaskIcon = view.findViewById<ImageView>(R.id.taskIcon)
        if (icon != null) {
            // Resolves the icon string as the name of a drawable resource in this package.
            val idIcon = context.resources.getIdentifier(icon, "drawable", context.packageName)
            ivTaskIcon?.setImageResource(idIcon)
            // A dark row colour gets a colorPrimary tint and a light one gets black, which keeps
            // the icon in contrast with the row.
            ivTaskIcon.setColorFilter(
                if (isDarkColor) ContextCompat.getColor(context, R.color.colorPrimary) else ContextCompat.getColor(
                    context,
                    R.color.colorBlack
                )
            )
            ivTaskIcon?.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the icon's space, so text stays aligned between rows with and
            // without icons.
            ivTaskIcon?.visibility = View.INVISIBLE
        }
    }

    private fun setupPinButton(view: View, task: Task) {
        val btn = view.findViewById<ImageButton>(R.id.pin)
        if (task.isDone) {
            btn.visibility = View.GONE
        } else {
            // The activated state mirrors isPinned, and a click asks the presenter for the
            // opposite state.
            btn?.isActivated = task.isPinned
            btn?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(clickedView: View) {
                    presenter.onPinTaskStateChanged(task, !task.isPinned)
                }
            })
        }
    }

    private fun setupCheckbox(view: View, task: Task) {
        val checkbox = view.findViewById<CircleCheckBox>(R.id.checkbox)
        // The old listener is removed before isChecked is set. Otherwise binding a recycled row
        // could fire the listener left over from the task the row showed before.
        checkbox?.setOnCheckedChangeListener(null)
        checkbox?.isChecked = task.isDone
        checkbox?.setOnCheckedChangeListener(object : CircleCheckBox.OnCheckedChangeListener {
            override fun onCheckedChanged(checkBox: CircleCheckBox, isChecked: Boolean) {
                // With fewer than two categories, the done state is toggled after a delay of 200
                // ms when the task is already done and 500 ms when it is not. With two or more,
                // the checkbox removes a category from the task through onRemoveTaskCategory
                // instead.
                if (task.categories.size < 2) {
                    val runnable = Runnable { presenter.onTaskDoneStateChanged(task.id, !task.isDone) }
                    // Handler() binds to the looper of the current thread, which is the UI thread
                    // during binding.
                    Handler().postDelayed(runnable, if (task.isDone) 200L else 500L)
                } else {
                    presenter.onRemoveTaskCategory(task)
                }
            }
        })
    }

    private fun setupRemoveButton(view: View, task: Task) {
        val deleteButton = view.findViewById<ImageButton>(R.id.trash)
        // Only done rows show the trash button. A recurring task must be confirmed in a yes/no
        // dialog before onRemoveTask runs, while any other task is removed straight away.
        if (task.isDone) {
            deleteButton.visibility = View.VISIBLE
            deleteButton.setOnClickListener {
                if (task.isRecurring) {
                    context.alert(R.string.remove_recurring_task_text) {
                        positiveButton(android.R.string.yes) { presenter.onRemoveTask(task.id) }
                        negativeButton(android.R.string.no) { }
                    }.show()
                } else {
                    presenter.onRemoveTask(task.id)
                }
            }
        } else {
            deleteButton.visibility = View.GONE
        }
    }
}
