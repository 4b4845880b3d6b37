/*
 * Inflates one of three intro page layouts, chosen by the "position" argument.
 */
package com.zaldarel.swifttask.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zaldarel.swifttask.R

class IntroPageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val position = arguments?.getInt("position")
        // Positions 0 and 1 get their own pages; any other value, or a missing argument, gets the
        // third page.
        val layoutId = when(position) {
            0 -> R.layout.fragment_intro_page_1
            1 -> R.layout.fragment_intro_page_2
            else -> R.layout.fragment_intro_page_3
        }

        return inflater.inflate(layoutId, container, false)
    }
}
