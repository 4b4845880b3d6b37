/*
 * Binds Task objects to rows of a drag-enabled RecyclerView, using separate to-do and done view
 * types so that each type gets its own holder and gesture rules. Each bind fills in the name,
 * icon, theme colors and the pin, checkbox and remove controls. Every user action is passed to the
 * presenter by task or task id, and the adapter does not edit its own list. The list is loaded
 * once through setData in init.
 */
package com.zaldarel.swifttask.view.adapter

import android.content.Context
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
import com.zaldarel.swifttask.util.checkbox.CircleCheckBox
import com.thesurix.gesturerecycler.GestureAdapter
import com.thesurix.gesturerecycler.GestureViewHolder

import org.jetbrains.anko.alert

class SimpleTaskRecyclerViewAdapter (private val presenter: TasksPresenter,
                                     val context: Context,
                                     tasks: ArrayList<Task>): GestureAdapter<Task, GestureViewHolder>() {

    /**
     * getItemViewType returns these row types. RecyclerView only reuses a holder for rows of the
     * same type, so a done row's view is never reused for a to-do task, and the reverse also
     * holds.
     */
    private val VIEWTYPE_TASK_TODO  = 0
    private val VIEWTYPE_TASK_DONE  = 1

    init {
        setData(tasks)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GestureViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tasklist_item_simple, parent, false)
        return if (viewType == VIEWTYPE_TASK_TODO) {
            SimpleTaskTodoViewHolder(view)
        } else {
            SimpleTaskDoneViewHolder(view)
        }

    }

    override fun onBindViewHolder(holder: GestureViewHolder, position: Int) {
        val task = getItem(position)


        setTaskName(holder.itemView, task)

        adaptColors(holder.itemView)

        setupPinButton(holder.itemView, task)
        setupCheckbox(holder.itemView, task)
        setupRemoveButton(holder.itemView, task)
        setIcon(holder.itemView, task.icon)

        // Only unfinished rows get a click listener. Done rows always use done holders, and no
        // listener is ever set on those.
        if(!task.isDone) {
            holder.itemView.setOnClickListener {
                presenter.onItemClick(task)
            }
        }
    }

    /**
     * Shows the done state of the task and toggles it after a short delay when the checkbox changes
     **/
    private fun setupCheckbox(view: View, task: Task) {
        val checkbox = view.findViewById<CircleCheckBox>(R.id.checkbox)

        // The old listener is removed before isChecked is set. Restoring the stored state on a
        // recycled row then does not report a change to the presenter.
        checkbox?.setOnCheckedChangeListener(null)
        checkbox?.isChecked = task.isDone
        checkbox?.setOnCheckedChangeListener(object : CircleCheckBox.OnCheckedChangeListener {
            override fun onCheckedChanged(checkBox: CircleCheckBox, isChecked: Boolean) {

                // The presenter is told after a delay of 200 ms if the task was done and 500 ms if
                // it was open. The new state is the inverse of task.isDone as captured at bind
                // time, not the isChecked argument.
                Handler().postDelayed({
                    presenter.onTaskDoneStateChanged(task.id, !task.isDone)
                }, if (task.isDone) 200L else 500L)
            }
        })
    }

    /**
     * Finished tasks show the remove button, which is hidden otherwise
     * If the task is recurring, removing it has to be confirmed first
     */
    private fun setupRemoveButton(view: View, task: Task) {
        val remove_button = view.findViewById<ImageButton>(R.id.trash)
        if(task.isDone) {
            remove_button.visibility = View.VISIBLE
            remove_button.setOnClickListener {
                // Recurring tasks need a yes/no confirmation first. Choosing no closes the dialog
                // without removing anything.
                if (task.isRecurring) {
                    context.alert(R.string.remove_recurring_task_text) {
                        positiveButton(android.R.string.yes) { presenter.onRemoveTask(task.id) }
                        negativeButton(android.R.string.no) {}
                    }.show()
                } else {
                    presenter.onRemoveTask(task.id)
                }
            }
        } else {
            remove_button.visibility = View.GONE
        }
    }

    /**
     * An icon will be shown if avaliable
     * Otherwise the icon view is hidden
     */
    private fun setIcon(view: View, res: String?) {
        val icon = view.findViewById<ImageView>(R.id.icon)

        if(res != null) {

            // The icon name is looked up as a drawable in this app's package. The tint is the
            // primary color on the dark theme and black otherwise.
            val resourceId = context.resources.getIdentifier(res, "drawable", context.packageName)
            val accentColor = when {
                presenter.settings.isDarkTheme -> ContextCompat.getColor(context, R.color.colorPrimary)
                else         -> ContextCompat.getColor(context, R.color.colorBlack)
            }

            icon?.setImageResource(resourceId)
            icon?.setColorFilter(accentColor)
            icon?.visibility = View.VISIBLE

        } else {
            icon?.visibility = View.INVISIBLE
        }
    }

    /**
     * Task names which are finished are striked through
     */
    private fun setTaskName(view: View, task: Task) {
        val task_title_view = view.findViewById<TextView>(R.id.taskName)
        task_title_view?.text = task.name

        // The strike-through flag is only ever added, never cleared. This is consistent because
        // done rows and to-do rows are bound to separate holder types.
        if(task.isDone) {
            task_title_view.paintFlags = task_title_view.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }
    }

    /**
     * On light theme, adapt the color of the button_container
     */
    private fun adaptColors(view: View) {
        val button_container = view.findViewById<LinearLayout>(R.id.taskButtonLayout)

        // Only the light theme replaces the button background. The dark theme keeps the background
        // defined in the layout.
        if (!presenter.settings.isDarkTheme) {
            button_container.setBackgroundResource(R.drawable.widget_tasklist_buttons_background_light)
        }

    }

    /**
     * Show pin button only if item is not marked as done
     */
    private fun setupPinButton(view: View, task: Task) {
        val pin = view.findViewById<ImageButton>(R.id.pin)
        if(task.isDone) {
            // Done rows hide the pin. To-do rows leave it visible as laid out, set isActivated for
            // pinned tasks, and ask the presenter to flip the pin state when tapped.
            pin.visibility = View.GONE
        } else {
            pin?.isActivated = task.isPinned
            pin?.setOnClickListener {
                presenter.onPinTaskStateChanged(task, !task.isPinned)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).isDone) {
            VIEWTYPE_TASK_DONE
        } else {
            VIEWTYPE_TASK_TODO
        }
    }

    /**
     * To-do rows can be dragged to reorder them but cannot be swiped. Done rows, below, allow
     * neither gesture.
     */
    class SimpleTaskTodoViewHolder(val view: View): GestureViewHolder(view) {
        override fun canDrag(): Boolean {
            return true
        }

        override fun canSwipe(): Boolean {
            return false
        }
    }

    class SimpleTaskDoneViewHolder(val view: View): GestureViewHolder(view) {
        override fun canDrag(): Boolean {
            return false
        }

        override fun canSwipe(): Boolean {
            return false
        }
    }

}
