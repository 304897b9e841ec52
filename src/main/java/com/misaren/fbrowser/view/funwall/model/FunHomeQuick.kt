/*
 * Wraps a mutable list of entries of any type in a data class.
 */
package com.misaren.fbrowser.view.funwall.model

data class FunHomeQuick(
    var data: MutableList<Any>
)
