/*
 * Base class adding an in-memory selection flag that Room does not store.
 */
package com.misaren.fbrowser.data.model

import androidx.room.Ignore

abstract class Selectable {
    @Ignore
    var selected = false
}
