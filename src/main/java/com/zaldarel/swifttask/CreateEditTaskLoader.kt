/*
 * Loads the task for taskId off the main thread into activity.task, throwing through !! if none is
 * built, then calls activity.setFields on the UI thread.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.TaskListFactory
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class CreateEditTaskLoader(private val activity: CreateEditTaskActivity, private val taskId: Int) :
    (AnkoAsyncContext<CreateEditTaskActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<CreateEditTaskActivity>) {
        activity.task = TaskListFactory().buildTaskFromId(taskId)!!
        ctx.uiThread { activity.setFields() }
    }
}
