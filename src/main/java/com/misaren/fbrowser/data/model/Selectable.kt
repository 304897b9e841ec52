package com.misaren.fbrowser.data.model

/**
 * Base for list items that carry a mutable selection flag, initially unselected.
 */
abstract class Selectable {
    var selected = false
}
