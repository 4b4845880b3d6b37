/*
 * Maps free text to an icon name by matching it against keyword lists held in string-array
 * resources. On construction the terms of every array are loaded into one term-to-icon map, so a
 * term listed in two arrays keeps the icon of the array loaded later. A lookup scans that map for
 * the first term found in the text, ignoring case.
 */
package com.zaldarel.swifttask.util

import android.content.Context
import com.zaldarel.swifttask.R

class CatchwordIconizer(context: Context) {
    /**
     * Iterated in declaration order by init, which decides which icon a shared term ends up with.
     */
    private val stringArrayIcon = mapOf(
        Pair(R.array.hairdresser, "task_ic_cut"),
        Pair(R.array.cleaning, "task_ic_broom"),
        Pair(R.array.washing_clothes, "task_ic_shirt"),
        Pair(R.array.carwash, "task_ic_carwash"),
        Pair(R.array.car, "task_ic_car"),
        Pair(R.array.shopping, "task_ic_cart"),
        Pair(R.array.book, "task_ic_book"),
        Pair(R.array.education, "task_ic_school"),
        Pair(R.array.work, "task_ic_briefcase"),
        Pair(R.array.spare_time, "task_ic_sun"),
        Pair(R.array.doctor, "task_ic_doctor"),
        Pair(R.array.code, "task_ic_code"),
        Pair(R.array.swim, "task_ic_swim"),
        Pair(R.array.sport, "task_ic_run"),
        Pair(R.array.public_transport, "task_ic_train"),
        Pair(R.array.travel, "task_ic_plane"),
        Pair(R.array.coffee, "task_ic_coffee"),
        Pair(R.array.gift, "task_ic_gift"),
        Pair(R.array.movies, "task_ic_filmstrip"),
        Pair(R.array.household, "task_ic_house"),
        Pair(R.array.files, "task_ic_document"),
        Pair(R.array.trash, "task_ic_trash"),
        Pair(R.array.section, "task_ic_section"),
        Pair(R.array.game, "task_ic_game"),
        Pair(R.array.phone, "task_ic_phone"),
        Pair(R.array.dog, "task_ic_dog"),
        Pair(R.array.cat, "task_ic_cat"),
        Pair(R.array.catastrophe, "task_ic_wifi"),
        Pair(R.array.update, "task_ic_update"))

    /**
     * Written only by init; iteration follows first-insertion order, so terms from earlier arrays
     * are tested first.
     */
    private val termRelations = mutableMapOf<String, String>()

    companion object {
        private var instance: CatchwordIconizer? = null

        // Later calls ignore their context and return the instance built from the first one.
        fun getSafeInstance(context: Context): CatchwordIconizer {
            if (instance == null) {
                instance = CatchwordIconizer(context)
            }

            return instance!!
        }
    }

    init {
        stringArrayIcon.forEach { (stringArrayRessource, icon) ->
            val terms = context.resources.getStringArray(stringArrayRessource)
            terms.forEach { term ->
                termRelations[term] = icon
            }
        }
    }

    /**
     * Searches the text for a known term
     * and returns the related icon name
     */
    fun getIconFromCharSequence(text: CharSequence): String? {
        // A term matches as a plain substring, so a term "car" would also match "Carpet" and
        // return its icon.
        termRelations.forEach { (compare, icon) ->
            if (text.contains(compare, true)) {
                return icon
            }
        }

        // Reached when no loaded term occurs in the text.
        return null
    }
}
