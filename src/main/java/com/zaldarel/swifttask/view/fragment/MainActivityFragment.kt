/*
 * Shows either a task RecyclerView or an empty-state panel, and turns drag-and-drop reorders into
 * presenter updates. A create call builds one of three adapters (category, date or simple), fades
 * the list in, installs a long-press GestureManager and attaches the matching reorder listener.
 * The matching update call then diffs new data into that same adapter, so it must follow a create
 * of the same kind. Reorder listeners adjust the moved task's grouping and give it a creation time
 * between its new neighbours, which keeps the new order. The listeners and the remove-all dialog
 * use the presenter field, which this class never assigns.
 */
package com.zaldarel.swifttask.view.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.TasksPresenter
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.builder.AlarmBuilder
import com.zaldarel.swifttask.util.DateHelper
import com.zaldarel.swifttask.view.adapter.CategoryTaskRecyclerViewAdapter
import com.zaldarel.swifttask.view.adapter.DateTaskRecyclerViewAdapter
import com.zaldarel.swifttask.view.adapter.SimpleTaskRecyclerViewAdapter
import com.zaldarel.swifttask.view.adapter.callback.TaskDiffCallback
import com.thesurix.gesturerecycler.GestureAdapter
import com.thesurix.gesturerecycler.GestureManager

import java.util.Date
import java.util.Random

class MainActivityFragment : Fragment() {

    /**
     * View references are filled in onCreateView; before that, or if an id is missing, the safe
     * calls below do nothing.
     */
    var nothingToDo: View? = null
    var taskListView: RecyclerView? = null
    var doneInfo: View? = null
    var doneInfoText: View? = null
    var removeAllButton: Button? = null
    /**
     * Read by the drag listeners, notifyUserTaskRescheduled and the remove-all dialog, not by the
     * presenter parameters of the create and update methods.
     */
    var presenter: TasksPresenter? = null

    /**
     * Replaced on every create call; the previous instance has long-press drag switched off first.
     */
    private var gestureManager: GestureManager? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_main, container, false)
        nothingToDo = rootView.findViewById(R.id.nothingToDo)
        taskListView = rootView.findViewById(R.id.taskListView)
        doneInfo = rootView.findViewById(R.id.doneInfoBox)
        doneInfoText = rootView.findViewById(R.id.doneInfoText)
        removeAllButton = rootView.findViewById(R.id.removeAllButton)

        taskListView!!.setHasFixedSize(true)
        taskListView!!.layoutManager = LinearLayoutManager(taskListView!!.context)

        removeAllButton?.setOnClickListener {
            onRemoveAllClicked()
        }

        return rootView
    }

    fun hideNothingToDoFragment() {

        nothingToDo?.visibility = View.GONE
        taskListView?.visibility = View.VISIBLE
        doneInfo?.visibility = View.GONE

        // A "page" argument of 1 dims the list to half opacity and shows the done-info box; any
        // other value or missing arguments leave the box hidden.
        if (arguments?.getInt("page") == 1) {
            taskListView?.alpha = 0.5f
            doneInfo?.visibility = View.VISIBLE
        }
    }

    fun hideDoneInfoText() {
        doneInfoText?.visibility = View.GONE
    }

    fun showDoneInfoText() {
        doneInfoText?.visibility = View.VISIBLE
    }

    fun showNothingToDoFragment(
        nothingToDoDrawables: Array<Int>,
        nothingToDoTexts: Array<Int>
    ) {

        taskListView?.visibility = View.GONE
        nothingToDo?.visibility = View.VISIBLE

        // One random index selects both image and text, so the two arrays are paired and the text
        // array needs at least as many entries. An empty drawable array gives nextInt(0), which
        // throws.
        val rnd = (0 until nothingToDoDrawables.size).random()

        nothingToDo?.findViewById<ImageView>(R.id.nothingToDoImage)
            ?.setImageDrawable(context?.getDrawable(nothingToDoDrawables[rnd]))
        nothingToDo?.findViewById<TextView>(R.id.nothingToDoText)
            ?.setText(context?.getText(nothingToDoTexts[rnd]))
    }

    fun showNothingDoneFragment() {

        taskListView?.visibility = View.GONE
        nothingToDo?.visibility = View.VISIBLE
        doneInfo?.visibility = View.GONE

        nothingToDo?.findViewById<ImageView>(R.id.nothingToDoImage)?.setImageDrawable(
            context?.getDrawable(
                R.drawable.nothing_done_arrow_left
            )
        )
        nothingToDo?.findViewById<TextView>(R.id.nothingToDoText)
            ?.setText(context?.getText(R.string.nothing_done))
    }

    fun showIntroArrow() {

        taskListView?.visibility = View.GONE
        nothingToDo?.visibility = View.VISIBLE

        nothingToDo?.findViewById<ImageView>(R.id.nothingToDoImage)?.setImageDrawable(
            context?.getDrawable(
                R.drawable.intro_arrow
            )
        )
        nothingToDo?.findViewById<TextView>(R.id.nothingToDoText)
            ?.setText(context?.getText(R.string.intro_create_new))
    }

    fun createCategoryTaskList(tasks: ArrayList<Task>, presenter: TasksPresenter) {

        // Stops the old manager from starting drags, even if the method returns early below.
        gestureManager?.setLongPressDragEnabled(false)

        // Without an attached context, no adapter is built and the list keeps its previous
        // adapter.
        if (context == null) return

        val adapter = CategoryTaskRecyclerViewAdapter(presenter, requireContext(), tasks)

        taskListView?.adapter = adapter

        // Starts fully transparent and fades in over 700 ms.
        taskListView?.alpha = 0f
        taskListView?.animate()?.alpha(1f)?.setDuration(700)?.setInterpolator(AccelerateInterpolator())?.start()

        // The list view must exist, so onCreateView has to have run or this throws.
        gestureManager = GestureManager.Builder(taskListView!!)
            .setLongPressDragEnabled(true)
            .build()

        this.setupCategoryDragListener()
    }

    fun updateCategoryTaskList(tasks: ArrayList<Task>, presenter: TasksPresenter) {
        // The cast throws unless createCategoryTaskList installed this adapter type.
        val adapter = taskListView?.adapter as CategoryTaskRecyclerViewAdapter

        // TaskDiffCallback compares the adapter's current data with the new list to drive item
        // updates.
        adapter.setData(
            tasks,
            TaskDiffCallback(
                adapter.data,
                tasks
            )
        )

        // Reattaches the reorder listener to the adapter now holding the new data.
        this.setupCategoryDragListener()
    }

    fun createDateTaskList(tasks: ArrayList<Task>, presenter: TasksPresenter) {

        gestureManager?.setLongPressDragEnabled(false)

        if (context == null) return

        val adapter = DateTaskRecyclerViewAdapter(presenter, requireContext(), tasks)

        taskListView?.adapter = adapter

        taskListView?.alpha = 0f
        taskListView?.animate()?.alpha(1f)?.setDuration(700)?.setInterpolator(AccelerateInterpolator())?.start()

        gestureManager = GestureManager.Builder(taskListView!!)
            .setLongPressDragEnabled(true)
            .build()

        this.setupDateDragListener()
    }

    fun updateDateTaskList(tasks: ArrayList<Task>, presenter: TasksPresenter) {

        val adapter = taskListView?.adapter as DateTaskRecyclerViewAdapter

        adapter.setData(
            tasks,
            TaskDiffCallback(
                adapter.data,
                tasks
            )
        )

        this.setupDateDragListener()
    }

    fun createSimpleTaskList(tasks: ArrayList<Task>, presenter: TasksPresenter) {
        gestureManager?.setLongPressDragEnabled(false)

        if (context == null) return

        val adapter = SimpleTaskRecyclerViewAdapter(presenter, requireContext(), tasks)

        taskListView?.adapter = adapter

        taskListView?.alpha = 0f
        taskListView?.animate()?.alpha(1f)?.setDuration(700)?.setInterpolator(AccelerateInterpolator())?.start()

        gestureManager = GestureManager.Builder(taskListView!!)
            .setLongPressDragEnabled(true)
            .build()

        this.setupSimpleDragListener()
    }

    fun updateSimpleTaskList(tasks: ArrayList<Task>, presenter: TasksPresenter) {
        val adapter = taskListView?.adapter as SimpleTaskRecyclerViewAdapter

        adapter.setData(
            tasks,
            TaskDiffCallback(
                adapter.data,
                tasks
            )
        )

        this.setupSimpleDragListener()
    }

    /**
     * Picks uniformly from start..endInclusive; for 0..2 it returns nextInt(3) + 0, so 0, 1 or 2.
     */
    fun ClosedRange<Int>.random() = Random().nextInt((endInclusive + 1) - start) + start

    private fun setupCategoryDragListener() {
        val adapter = taskListView?.adapter as CategoryTaskRecyclerViewAdapter

        adapter.setDataChangeListener(object : GestureAdapter.OnDataChangeListener<Task> {

            // The item has already landed at toPos, so its upper neighbour is data[toPos - 1].
            override fun onItemReorder(item: Task, fromPos: Int, toPos: Int) {
                // The first position is reserved, so move the item below it
                if (toPos == 0) {
                    // Swapping back puts the item at index 1, and the recursive call handles it as
                    // a drop there.
                    adapter.swap(0, 1)
                    onItemReorder(item, 0, 1)
                    return
                }

                val itemCategory = item.sortedCategory
                val neighborCategory = adapter.data[toPos - 1].sortedCategory

                // Category names are compared with the literal "None". Moving an uncategorised
                // task under a categorised one adds that category. Moving a categorised task under
                // "None" removes its category. Moving between two different named categories swaps
                // it. With equal names, only the creation time changes.
                if (itemCategory?.name == "None" && neighborCategory?.name != "None") {
                    presenter?.onAddTaskCategory(item, neighborCategory!!)
                } else if (itemCategory?.name != "None" && neighborCategory?.name == "None") {
                    presenter?.onRemoveTaskCategory(item)
                } else if (itemCategory?.name != neighborCategory?.name){
                    presenter?.onSwapTaskCategory(item, neighborCategory!!)
                }

                setNewTaskCreationDate(item, toPos, adapter)
            }

            override fun onItemRemoved(item: Task, position: Int) {
            }
        })
    }

    private fun setupDateDragListener() {
        val adapter = taskListView?.adapter as DateTaskRecyclerViewAdapter

        adapter.setDataChangeListener(object : GestureAdapter.OnDataChangeListener<Task> {

            override fun onItemReorder(item: Task, fromPos: Int, toPos: Int) {
                // The first position is reserved, so move the item below it
                if (toPos == 0) {
                    adapter.swap(0, 1)
                    onItemReorder(item, 0, 1)
                    return
                }

                val itemDate = item.sortedDate
                val neighborDate = adapter.data[toPos - 1].sortedDate

                // An undated task dropped under a dated one takes that date. A dated task dropped
                // under no date, or an undated marker, loses its date. Any other differing date is
                // swapped in. Equal dates, compared with equals, change only the creation time.
                if (itemDate == null && neighborDate != null) {
                    presenter?.onAddTaskDate(item, neighborDate)

                    // The reminder alarm is scheduled only when the new date lies in the future,
                    // but the toast is shown either way.
                    if (neighborDate.after(Date()))
                        AlarmBuilder.scheduleSingleTaskReminderAlarm(context!!, item.id, neighborDate)

                    notifyUserTaskRescheduled(neighborDate)
                } else if (itemDate != null && (neighborDate == null || DateHelper.isUndated(
                        neighborDate
                    ))) {
                    presenter?.onRemoveTaskDate(item)
                } else if (itemDate != neighborDate){
                    presenter?.onSwapTaskDates(item, neighborDate!!)

                    if (neighborDate!!.after(Date()))
                        AlarmBuilder.scheduleSingleTaskReminderAlarm(context!!, item.id, neighborDate)

                    notifyUserTaskRescheduled(neighborDate)
                }

                setNewTaskCreationDate(item, toPos, adapter)
            }

            override fun onItemRemoved(item: Task, position: Int) {
            }
        })
    }

    /**
     * The "rescheduled" string is a format template that receives the localized date, in American
     * order when settings ask for it.
     */
    private fun notifyUserTaskRescheduled(date: Date) {
        val text = context!!.getString(R.string.rescheduled)
        val dateString = DateHelper.toLocalizedString(context!!, date, presenter!!.settings.isUseAmericanDate)
        val formattedString = String.format(text, dateString)

        val toast = Toast.makeText(context!!, formattedString, Toast.LENGTH_SHORT)
        toast.show()
    }

    private fun setupSimpleDragListener() {
        val adapter = taskListView?.adapter as SimpleTaskRecyclerViewAdapter

        adapter.setDataChangeListener(object : GestureAdapter.OnDataChangeListener<Task> {

            override fun onItemReorder(item: Task, fromPos: Int, toPos: Int) {

                // Plain lists have no grouping, so a reorder only rewrites the creation time.
                setNewTaskCreationDate(item, toPos, taskListView?.adapter as SimpleTaskRecyclerViewAdapter)
            }

            override fun onItemRemoved(item: Task, position: Int) {
            }
        })
    }

    private fun setNewTaskCreationDate(
        item: Task,
        toPos: Int,
        adapter: GestureAdapter<Task, *>
    ) {
        // Placeholder rows don't count as neighbours, so a placeholder or list edge on either side
        // behaves like no neighbour.
        val previousItem: Task? = if (toPos > 0 && !adapter.data[toPos - 1].isPlaceholder) {
            adapter.data[toPos - 1]
        } else {
            null
        }

        val nextItem: Task? =
            if (toPos < adapter.data.size - 1 && !adapter.data[toPos + 1].isPlaceholder) {
                adapter.data[toPos + 1]
            } else {
                null
            }

        // Between two neighbours, the new time is their midpoint. For example, previous 10000 ms
        // and next 6000 ms give 6000 + (10000 - 6000) / 2 = 8000. Earlier rows thus carry later
        // times. With no neighbour on either side, nothing is changed. A neighbour with a null
        // timeCreated throws.
        if (previousItem != null && nextItem != null) {
            val futureCreationTime = Date(nextItem.timeCreated!!.time)
            futureCreationTime.time = nextItem.timeCreated!!.time + ((previousItem.timeCreated!!.time - nextItem.timeCreated!!.time) / 2)
            presenter?.onChangeTaskCreationDate(item, futureCreationTime)
        } else if (previousItem == null && nextItem != null) {
            // With only a lower neighbour, the item gets 500 ms more than it, which places it
            // above.
            val futureCreationTime = Date(nextItem.timeCreated!!.time)
            futureCreationTime.time = futureCreationTime.time + 500
            presenter?.onChangeTaskCreationDate(item, futureCreationTime)
        } else if (previousItem != null && nextItem == null) {
            // With only an upper neighbour, the item gets 500 ms less than it, which places it
            // below.
            val futureCreationTime = Date(previousItem.timeCreated!!.time)
            futureCreationTime.time = futureCreationTime.time - 500
            presenter?.onChangeTaskCreationDate(item, futureCreationTime)
        }
    }

    private fun onRemoveAllClicked() {
        // Without a presenter no dialog appears. The theme follows the dark-theme setting, and
        // only "yes" removes all done tasks.
        presenter?.let {
            val theme =
                if (it.settings.isDarkTheme) R.style.AlertDialog_Dark else R.style.AlertDialog

            val alert = AlertDialog.Builder(context, theme)
            alert.setMessage(R.string.remove_all_text)
                .setPositiveButton(R.string.yes) { _, _ ->
                    presenter!!.onRemoveAllDoneTasks()
                }
                .setNegativeButton(R.string.no) { _, _ -> }

            alert.show()
        }
    }
}
