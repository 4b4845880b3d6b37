/*
 * Model category whose identity is its name alone: equality and hash use only the name, so two
 * categories with different ids or colors still match.
 */
package com.zaldarel.swifttask.model

class Category(val name: String) {
    var id : Int? = null
    var color : String? = null

    companion object {
        fun from (dbCategory: com.zaldarel.swifttask.model.database.Category) : Category {
            return Category(dbCategory.name).apply {
                id = dbCategory.id
                color = dbCategory.color
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        other as Category
        return other.name == name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }
}
