/*
 * Deletes the task's database row on the background thread, then goes back to the UI thread to
 * call saveNewTaskAndExit on the activity.
 */
package com.zaldarel.swifttask

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class DoneDeleteTask(private val activity: CreateEditTaskActivity) : (AnkoAsyncContext<CreateEditTaskActivity>) -> Unit {

    override fun invoke(ctx: AnkoAsyncContext<CreateEditTaskActivity>) {
        activity.database.taskDao().deleteTask(activity.task.id)
        ctx.uiThread {
            activity.saveNewTaskAndExit()
        }
    }
}
