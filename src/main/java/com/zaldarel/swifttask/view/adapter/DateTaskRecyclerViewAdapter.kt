/*
 * Turns a flat list of tasks, in which placeholder entries act as date headers, into a
 * RecyclerView with drag support and three row kinds: header, open task and done task.
 * getItemViewType picks the kind from each task's flags, and onCreateViewHolder inflates the
 * matching layout and holder. onBindViewHolder then fills the row through the private setup
 * helpers, which read presenter settings and send clicks, pins, checks and removals back to the
 * presenter. A header whose readable date ends in 01.01.1900 or 01/01/1900 is shown as undated and
 * gets no add button. Binding the header that reads as today also updates todayPos.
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
import com.zaldarel.swifttask.util.DateHelper
import com.zaldarel.swifttask.util.MaterialColorHelper
import com.zaldarel.swifttask.util.checkbox.CircleCheckBox
import com.thesurix.gesturerecycler.GestureAdapter
import com.thesurix.gesturerecycler.GestureViewHolder
import org.jetbrains.anko.alert

class DateTaskRecyclerViewAdapter(private val presenter: TasksPresenter,
                                  private val context: Context,
                                  tasks: ArrayList<Task>): GestureAdapter<Task, GestureViewHolder>() {

    /**
     * Set only while binding a header whose text equals the localized today string, and never
     * reset, so it keeps 0 or its last value until such a header is bound.
     */
    var todayPos = 0

    private val VIEWTYPE_TITLE = 0
    private val VIEWTYPE_TASK_TODO = 1
    private val VIEWTYPE_TASK_DONE = 2

    /**
     * Used when a task has no sortedCategory; onBindViewHolder passes it to Color.parseColor, so
     * it must be a string that parseColor accepts.
     */
    private val DEFAULT_COLOR = context.getString(R.color.defaultTaskColor)

    //INITIALIZATION
    init {
        // Hands the initial list to GestureAdapter, and getItem reads every position from it.
        setData(tasks)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GestureViewHolder {
        return when {
            viewType == VIEWTYPE_TITLE -> {
                val itemView = getPlaceholderView(parent)
                DateTitleViewHolder(itemView)
            }
            viewType == VIEWTYPE_TASK_TODO -> {
                val itemView = getTaskItemView(parent)
                DateTaskTodoViewHolder(itemView)
            }
            else -> {
                val itemView = getTaskItemView(parent)
                DateTaskDoneViewHolder(itemView)
            }
        }
    }

    override fun onBindViewHolder(holder: GestureViewHolder, position: Int) {
        val task = getItem(position)

        val iconColor = task.sortedCategory?.color ?: DEFAULT_COLOR
        val needsWhiteText = MaterialColorHelper.isDarkColor(iconColor)

        if (task.isPlaceholder) {
            val date = task.sortedDate
            // A header with no sortedDate keeps its inflated or recycled content, and the early
            // return also skips the click-listener step below.
            if (date == null) return else {
                val dateTitle = DateHelper.asReadableString(context, date, presenter.settings.isUseAmericanDate)
                if (dateTitle == context.getString(R.string.today)) {
                    todayPos = position
                }
                setPlaceholderText(holder.itemView, dateTitle)
                // The flag is true for the 1900 date in either date order, and it hides the add
                // button for that header.
                setupPlaceholderButton(holder.itemView, task, (dateTitle.endsWith("01.01.1900") || dateTitle.endsWith("01/01/1900")))
            }
        } else {
            setTaskName(holder.itemView, task)
            setTaskDetails(holder.itemView, task)
            adaptColors(holder.itemView, Color.parseColor(iconColor))
            setAndAdaptIcon(holder.itemView, task.icon, needsWhiteText)
            setupPinButton(holder.itemView, task)
            setupRecurringArrow(holder.itemView, task.isRecurring)
            setupCheckbox(holder.itemView, task)
            setupRemoveButton(holder.itemView, task)
        }

        // set onClickListener for opening the task
        if (!task.isDone) {
            // Placeholders also reach this branch when isDone is false, so tapping a header calls
            // onItemClick with the placeholder task.
            holder.itemView.setOnClickListener { presenter.onItemClick(task) }
        } else {
            // Recycled views may still hold an open task's listener, so it is cleared here;
            // setting a null listener leaves the view clickable, which is why isClickable is reset
            // on the next line.
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // The placeholder check runs first, so a placeholder flagged done still gets the title
            // type.
            getItem(position).isPlaceholder -> VIEWTYPE_TITLE
            getItem(position).isDone -> VIEWTYPE_TASK_DONE
            else -> VIEWTYPE_TASK_TODO

        }
    }

    class DateTitleViewHolder(val view: View) : GestureViewHolder(view) {
        override fun canDrag(): Boolean = false
        override fun canSwipe(): Boolean = false
    }

    /**
     * Only open-task rows can be dragged; no row kind allows swiping.
     */
    class DateTaskTodoViewHolder(val view: View) : GestureViewHolder(view) {
        override fun canDrag(): Boolean = true
        override fun canSwipe(): Boolean = false
    }

    class DateTaskDoneViewHolder(val view: View) : GestureViewHolder(view) {
        override fun canDrag(): Boolean = false
        override fun canSwipe(): Boolean = false
    }

    private fun getPlaceholderView(parent: ViewGroup): View {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.tasklist_title_category, parent, false)
        view.background = context.getDrawable(R.drawable.tasklist_title_background)
        return view
    }

    private fun setPlaceholderText(view: View, text: String) {
        val title = view.findViewById<TextView>(R.id.categoryText)
        // Uses presenter.context for the undated label, while the other lookups in this adapter
        // use context.
        title?.text = if (text.endsWith("01.01.1900") || text.endsWith("01/01/1900")) {
            presenter.context.getString(R.string.undated)
        } else {
            text
        }
        // The check compares the raw text, so only the today header gets the accent color; other
        // headers follow the theme setting.
        if (text == context.getString(R.string.today)) {
            title?.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        } else {
            val colorRes = if (presenter.settings.isDarkTheme) R.color.colorPrimaryMediumLight else R.color.colorBlack
            title?.setTextColor(ContextCompat.getColor(context, colorRes))
        }
    }

    private fun setupPlaceholderButton(view: View, task: Task, isMarkedAsUndated: Boolean) {
        val addButton = view.findViewById<ImageButton>(R.id.categoryAdd)
        if (!task.isDone && !isMarkedAsUndated) {
            addButton.visibility = View.VISIBLE

            // The date passed to onNewTaskClicked is prefixed with "*" and follows the American
            // setting; sortedDate!! cannot fail here because onBindViewHolder returns earlier when
            // sortedDate is null.
            val date = if (presenter.settings.isUseAmericanDate) {
                "*" + DateHelper.asMonthDayYear(task.sortedDate!!)
            } else {
                "*" + DateHelper.asDayMonthYear(task.sortedDate!!)
            }

            addButton.setOnClickListener { presenter.onNewTaskClicked(date) }
        } else {
            addButton.visibility = View.GONE
        }
    }

    private fun getTaskItemView(parent: ViewGroup): View {
        return LayoutInflater.from(parent.context)
            .inflate(R.layout.tasklist_item_category, parent, false)
    }

    private fun setTaskName(view: View, task: Task) {
        val taskName = view.findViewById<TextView>(R.id.taskName)

        taskName?.text = task.name

        // The flag is only ever added, never cleared. Done and open tasks use different view
        // types, so a struck-through view is reused only for another done task.
        if (task.isDone) {
            taskName.apply { paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
        }
    }

    private fun setTaskDetails(view: View, task: Task) {

        val time = view.findViewById<TextView>(R.id.taskDetailsLine0)
        val category = view.findViewById<TextView>(R.id.taskDetailsLine1)
        val location = view.findViewById<TextView>(R.id.taskDetailsLine2)

        // The time line is hidden when the setting is off, when there is no date, or when the date
        // is exactly midnight.
        if (presenter.settings.isShowTimes && task.sortedDate != null && !DateHelper.isMidnight(task.sortedDate!!)) {
            time.text = DateHelper.getTimeAsString(task.sortedDate!!, presenter.settings.isUseAmericanDate)
            time.visibility = View.VISIBLE
        } else {
            time.visibility = View.GONE
        }
        // Each detail line is shown only when its setting is on and the matching list is not
        // empty; otherwise it is set to GONE so it takes no space.
        if (presenter.settings.isShowCategories && task.categories.isNotEmpty()) {
            category.text = task.getCategoriesAsString()
            category.visibility = View.VISIBLE
        } else {
            category.visibility = View.GONE
        }
        if (presenter.settings.isShowLocations && task.locations.isNotEmpty()) {
            location.text = task.getLocationsAsOneLineString(context)
            location.visibility = View.VISIBLE
        } else {
            location.visibility = View.GONE
        }
    }

    private fun adaptColors(view: View, color: Int) {
        val drag = view.findViewById<ImageView>(R.id.drag)
        drag.setColorFilter(color)
        val taskButtonLayout = view.findViewById<LinearLayout>(R.id.taskButtonLayout)
        // In dark theme the layout's own background is left in place.
        if (!presenter.settings.isDarkTheme)
            taskButtonLayout.setBackgroundResource(R.drawable.widget_tasklist_buttons_background_light)
    }

    private fun setupRecurringArrow(view: View, isRecurring: Boolean) {
        val recurringArrow = view.findViewById<ImageView>(R.id.recurringArrow)
        recurringArrow.visibility = if (isRecurring) View.VISIBLE else View.GONE
    }

    private fun setAndAdaptIcon(view: View, icon: String?, needsWhiteText: Boolean) {
        val image = view.findViewById<ImageView>(R.id.taskCatIcon)

        if (icon != null) {
            // getIdentifier looks up a drawable by the icon's name and returns 0 when none
            // matches.
            val resId = context.resources.getIdentifier(icon, "drawable", context.packageName)
            image?.setImageResource(resId)
            // The tint follows the category color: a dark color gives colorPrimary, any other
            // gives black.
            image.setColorFilter(
                if (needsWhiteText) {
                    ContextCompat.getColor(context, R.color.colorPrimary)
                } else {
                    ContextCompat.getColor(context, R.color.colorBlack)
                }
            )
            image?.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift.
            image?.visibility = View.INVISIBLE
        }
    }

    private fun setupPinButton(view: View, task: Task) {
        val pinButton = view.findViewById<ImageButton>(R.id.pin)

        if (task.isDone) {
            pinButton.visibility = View.GONE
        } else {
            pinButton?.isActivated = task.isPinned
            // The lambda reads task.isPinned when it is clicked, so each tap asks for the opposite
            // of the pinned state at that moment.
            pinButton?.setOnClickListener { presenter.onPinTaskStateChanged(task, !task.isPinned) }
        }
    }

    private fun setupCheckbox(view: View, task: Task) {
        val doneCheckbox = view.findViewById<CircleCheckBox>(R.id.checkbox)

        // The old listener is removed before isChecked is restored, so binding a recycled row does
        // not fire a done or remove call.
        doneCheckbox?.setOnCheckedChangeListener(null)

        doneCheckbox?.isChecked = task.isDone

        doneCheckbox?.setOnCheckedChangeListener { _, _ ->
            if (task.dates.size < 2) {
                // The no-argument Handler uses the calling thread's Looper, which is the main
                // thread during binding.
                Handler().postDelayed({ presenter.onTaskDoneStateChanged(task.id, !task.isDone) },
                    if (task.isDone) 200 else 500)
            } else {
                presenter.onRemoveTaskDate(task)
            }
        }
    }

    private fun setupRemoveButton(view: View, task: Task) {
        val trashButton = view.findViewById<ImageButton>(R.id.trash)

        // The trash button appears only on done tasks; recurring ones first show a yes/no alert,
        // and only yes removes them.
        if (task.isDone) {
            trashButton.visibility = View.VISIBLE
            trashButton.setOnClickListener {
                if (task.isRecurring) {
                    context.alert(R.string.remove_recurring_task_text, null) {
                        positiveButton(android.R.string.yes) { presenter.onRemoveTask(task.id) }
                        negativeButton(android.R.string.no) {}
                    }.show()
                } else {
                    presenter.onRemoveTask(task.id)
                }
            }
        } else {
            trashButton.visibility = View.GONE
        }
    }
}
