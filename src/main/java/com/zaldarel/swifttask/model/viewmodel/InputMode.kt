/*
 * Tracks one marked span of the new-task text, from startPos to endPos, as edits arrive. Callers
 * place an edit relative to the span with contains, move the span with shift, and resize it with
 * handleInput. The subclasses shown extend handleInput to update the dialog's views.
 */
package com.zaldarel.swifttask.model.viewmodel

import com.zaldarel.swifttask.util.CharSequenceHelper
import com.zaldarel.swifttask.view.dialog.NewTaskDialog

open class InputMode(val newTaskDialog: NewTaskDialog, var startPos: Int, var endPos: Int) {

    val INPUT_MODE: Int = NewTaskDialog.INPUT_MODE_CATEGORY;

    // checks how the given range relates to the range between the start and end pos of this mode
    fun contains(start: Int, end: Int): Int {
        // With startPos 4 and endPos 8: (1,3) is BEFORE, (2,5) OVERLAPS_START and (5,7) CONTAINS.
        // (9,10) is AFTER, (2,10) OVERLAPS_START_AND_END and (6,10) OVERLAPS_END. A reversed range
        // such as (9,3) matches none of these and gives -3.
        if(start < this.startPos && end < this.startPos)
            return NewTaskDialog.BEFORE
        if(start < this.startPos && this.startPos <= end
            && end <= this.endPos)
            return NewTaskDialog.OVERLAPS_START
        if (this.startPos <= start && this.endPos >= start
            && this.startPos <= end && this.endPos >= end)
            return NewTaskDialog.CONTAINS
        if(!(this.startPos <= start && this.endPos >= start)
            || end <= this.endPos)
            if (start > this.endPos && end > this.endPos)
                return NewTaskDialog.AFTER
            else if(start < this.startPos
                && end > this.endPos)
                return NewTaskDialog.OVERLAPS_START_AND_END
            else
                return -3
        return NewTaskDialog.OVERLAPS_END
    }

    // check if an escape character is being removed
    fun isRemovingEscapeCharacter(start: Int, before: Int, count: Int): Boolean {
        return start == this.startPos && before > 0 && count == 0;
    }

    fun shift(pos: Int) {
        startPos += pos;
        endPos += pos;
    }

    open fun handleInput(text: CharSequence, start: Int, before: Int, count: Int) {
        // Adds the net change in length: typing two characters adds 2, and deleting one subtracts
        // 1.
        endPos += count - before;
    }

    open fun finalize(text: CharSequence, start: Int, before: Int, count: Int) {
        handleInput(text, start, before, CharSequenceHelper.countUntilNext(text, start, ' '));
    }
}
