/*
 * Shows a three-page onboarding pager whose pages are IntroPageFragment instances, each given its
 * index through a "position" argument. The activity listens to its own pager, so each page
 * selection relabels the bottom button and highlights the matching indicator. The button moves
 * forward one page until the last one, index 2, where it launches MainActivity instead.
 */
package com.zaldarel.swifttask

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zaldarel.swifttask.view.fragment.IntroPageFragment
import kotlinx.android.synthetic.main.activity_intro.*

class IntroActivity : FragmentActivity(), ViewPager.OnPageChangeListener {

    var introIndicators: Array<TextView>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)


        intro_viewpager.adapter = IntroPagerAdapter(supportFragmentManager)
        intro_viewpager.addOnPageChangeListener(this)

        // The order must match page indices 0 to 2, because onPageSelected indexes this array by
        // page position.
        introIndicators = arrayOf<TextView>(introIndicator1, introIndicator2, introIndicator3)

        intro_btn_got_it.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Index 2 is the last of the adapter's three pages: on page 1 a press moves to
                // page 2, and on page 2 it calls startApp.
                if (intro_viewpager.currentItem != (3 - 1)) {
                    intro_viewpager.currentItem = intro_viewpager.currentItem + 1
                } else {
                    startApp()
                }
            }
        })
    }


    override fun onPageScrollStateChanged(state: Int) {
        //Not needed at the moment :)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        //Not needed at the moment :)
    }

    override fun onPageSelected(pos: Int) {
        if (pos != (3 - 1)) {
            intro_btn_got_it.setText(R.string.next)
        } else {
            intro_btn_got_it.setText(R.string.got_it)
        }

        // Every indicator is dimmed first, so only the selected one ends up at full colour.
        for (indicator in introIndicators!!) {
            indicator.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalf))
        }

        introIndicators!![pos].setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    /** Start the App */
    fun startApp() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    class IntroPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * Builds a new fragment that carries its index; what the page shows is left to
         * IntroPageFragment.
         */
        override fun getItem(pos: Int): Fragment {
            val bundle = Bundle()
            bundle.putInt("position", pos)
            val introPageFragment = IntroPageFragment()
            introPageFragment.arguments = bundle
            return introPageFragment
        }

        override fun getCount(): Int {
            return 3
        }

    }

}
