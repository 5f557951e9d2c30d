/*
 * Holds the title, description and siteid strings for one list row. A row built from the title
 * alone gets description " ---- " and siteid "0".
 */
package com.dradavo.plusauth2

class ListItem(val title: String) {
    var description: String = " ---- "
    var siteid: String = "0"

    constructor(title: String, description: String, siteid: String) : this(title) {
        this.description = description
        this.siteid = siteid
    }
}
