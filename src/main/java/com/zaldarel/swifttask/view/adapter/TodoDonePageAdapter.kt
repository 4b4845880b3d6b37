/*
 * Supplies a fixed two-page pager in which page 0 shows open tasks and page 1 finished ones. Both
 * pages are MainActivityFragment instances that learn their page from a "page" argument. The
 * fields hold the fragments that are actually attached, so callers can reach either page directly.
 */
package com.zaldarel.swifttask.view.adapter

import android.os.Bundle
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.zaldarel.swifttask.view.fragment.MainActivityFragment

/**
 * Adapter for viewpager holding tasktodo and taskdone fragment
 */
class TodoDonePageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    var todoFragment: MainActivityFragment
    var doneFragment: MainActivityFragment

    init {
        val todo_args = Bundle()
        todo_args.putInt("page", 0)
        todoFragment = MainActivityFragment()
        todoFragment.arguments = todo_args

        val done_args = Bundle()
        done_args.putInt("page", 1)
        doneFragment = MainActivityFragment()
        doneFragment.arguments = done_args
    }

    override fun getItem(pos: Int): Fragment {
        return if (pos == 0) todoFragment else doneFragment
    }

    /**
     * After a configuration change, the FragmentManager can return restored fragments without
     * calling getItem. The fields are therefore replaced with whatever super returns; otherwise
     * they would keep the unattached instances created in init.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        if (position == 0) {
            todoFragment =
                    super.instantiateItem(container, position) as MainActivityFragment
            return todoFragment
        } else {
            doneFragment =
                    super.instantiateItem(container, position) as MainActivityFragment
            return doneFragment
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
