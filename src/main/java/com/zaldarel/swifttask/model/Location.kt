/*
 * Model location made from a name, or copied from a database location with its id and coordinates.
 */
package com.zaldarel.swifttask.model

class Location(val name: String) {
    var id : Int? = null
    var latlng : String? = null

    constructor(location: com.zaldarel.swifttask.model.database.Location) : this(location.name) {
        id = location.id
        latlng = location.latlng
    }
}
