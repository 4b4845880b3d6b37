/*
 * Builds the ordered task lists the UI shows, reading rows through the database DAOs and turning
 * each into a model Task with buildTask. The category and date orderings interleave placeholder
 * header tasks before each group and append a final group for tasks lacking a category or date.
 * The type argument picks open or finished tasks through the TASKS_DONE comparison, and every
 * query receives that same flag.
 */
package com.zaldarel.swifttask.model

import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.model.database.Date
import com.zaldarel.swifttask.util.DateHelper

class TaskListFactory () {

    /**
     * Shared instance by default; the secondary constructor replaces it with a given database.
     */
    var database: AppDatabase = AppDatabase.getInstance()

    companion object {
        const val TASKS_TODO = 0
        const val TASKS_DONE = 1
    }

    constructor(database: AppDatabase) : this() {
        this.database = database
    }

    /**
     * Walks categories in the DAO's used-date order, adding a header plus that category's tasks
     * only when it has any, then an unnamed "None" group at the end.
     */
    fun sortedByCategory(type: Int): ArrayList<Task> {
        val taskList = ArrayList<Task>()
        val categories = database.categoryDao().getSortedByUsedDate(type == TASKS_DONE)
        categories.forEach {
            val tasks = database.taskDao().getAllTasksInCategory(it.id!!, type == TASKS_DONE)
            if (tasks.isNotEmpty()) {
                val category = Category(it.name).apply { id = it.id; color = it.color }
                // The header carries the done state so it matches the tasks beneath it.
                taskList.add(Task(true, category).apply { isDone = type == TASKS_DONE })
                tasks.forEach {
                    val task = buildTask(it, category)
                    taskList.add(task)
                }
            }
        }

        val category = Category("None")
        val uncategorizedTasks = database.taskDao().getAllTasksWithoutCategory(type == TASKS_DONE)
        if (uncategorizedTasks.isNotEmpty()) {
            taskList.add(Task(true, category))
        }
        uncategorizedTasks.forEach {
            val task = buildTask(it, category)
            taskList.add(task)
        }

        return taskList
    }

    /**
     * Emits a header for each new date row, then the task of that row; rows without a matching
     * task add neither header nor task.
     */
    fun sortedByDate(type: Int): ArrayList<Task> {
        val initialTaskList = ArrayList<Task>()
        val dates = database.dateDao().getSortedByDate(type == TASKS_DONE)
        var lastDate: Date? = null
        dates.forEach {
            val date = DateHelper.fromDatabaseString(it.date)
            var current: Task? = null
            if (lastDate == null || it != lastDate){
                // Header date is midnight of the day, so its sortedDate is not later than any task
                // dated that day.
                current = Task(true, DateHelper.setTimeToMidnight(date)).apply { isDone = type == TASKS_DONE }
            }
            val task = database.taskDao().getTaskOfDate(it.id!!, type == TASKS_DONE)
            if (task != null) {
                val newTask = buildTask(task, date)
                if (current != null) {
                    // Maximal creation time puts the header first among entries of equal date
                    current.timeCreated = java.util.Date().apply { time = Long.MAX_VALUE }
                    initialTaskList.add(current)
                }
                initialTaskList.add(newTask)
                lastDate = it
            }
        }
        // Sorts by date, then by creation time newest first; every entry needs a non-null
        // timeCreated here.
        val taskListToReturn = ArrayList(initialTaskList.sortedWith(compareBy({ it.sortedDate?.time }, { -it.timeCreated!!.time })))

        val undatedTasks = database.taskDao().getAllTasksWithoutDate(type == TASKS_DONE)
        if (undatedTasks.isNotEmpty()) {
            // The fixed 1900-01-01 date tags the undated group, which is appended after sorting so
            // it always comes last.
            taskListToReturn.add(Task(true, DateHelper.fromFields(1900, 0, 1)))
        }
        undatedTasks.forEach {
            val task = buildTask(it, DateHelper.fromFields(1900, 0, 1))
            taskListToReturn.add(task)
        }
        return taskListToReturn
    }

    /**
     * No headers: tasks keep the DAO's creation-date order.
     */
    fun sortedByCreationDate(type: Int): ArrayList<Task> {
        val initialTaskList = ArrayList<Task>()
        val tasks = database.taskDao().getAllTasksSortedByCreationDate(type == TASKS_DONE)
        tasks.forEach {
            val task = buildTask(it, null)
            initialTaskList.add(task)
        }
        return initialTaskList
    }


    /**
     * Returns null when no task row has this id.
     */
    fun buildTaskFromId(id: Int): Task? {
        val dbTask = database.taskDao().getTask(id) ?: return null
        return buildTask(dbTask, null)
    }
    /**
     * sorted may be a Category or java.util.Date to tag the grouping; any other value, including
     * null, leaves both sorted fields unset.
     */
    fun buildTask(dbTask: com.zaldarel.swifttask.model.database.Task, sorted: Any?): Task {
        val creationTime = DateHelper.fromDatabaseString(dbTask.timeCreated)
        val task = Task(dbTask.id!!, dbTask.name, creationTime, dbTask.isDone, dbTask.isPinned, dbTask.note, dbTask.icon)
        // Recurrence fields are copied only when set, otherwise the Task defaults false and 0
        // remain.
        if (dbTask.isRecurring){
            task.apply {
                isRecurring = dbTask.isRecurring
                intervalDay = dbTask.intervalDay
                intervalType = dbTask.intervalType
            }
        }

        when (sorted) {
            is Category -> task.sortedCategory = sorted
            is java.util.Date -> task.sortedDate = sorted
        }
        // Each category id from the link query is fetched by getById, so n categories mean n extra
        // lookups.
        val dbCategories = database.categoryDao().getCategoriesFromTask(dbTask.id!!)
        dbCategories.forEach {
            task.categories.add(Category.from(database.categoryDao().getById(it)))
        }
        val dbDates = database.dateDao().getDatesOfTask(dbTask.id!!)
        dbDates.forEach {
            task.dates.add(DateHelper.fromDatabaseString(it.date))
        }
        val dbLocations = database.locationDao().getLocationsOfTask(dbTask.id!!)
        dbLocations.forEach {
            task.locations.add(Location(it))
        }

        // Tasks built without a category tag fall back to their first category, e.g.
        // buildTaskFromId on a task in Work and Home gets Work.
        if (task.sortedCategory == null && task.categories.isNotEmpty())
            task.sortedCategory = task.categories[0]

        return task
    }



}
