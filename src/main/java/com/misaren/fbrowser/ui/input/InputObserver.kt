/*
 * Declares callbacks an input box uses to get its initial text, report hiding, and submit entered
 * text.
 */
package com.misaren.fbrowser.ui.input

interface InputObserver {

    /**
     * 输入框打开时可以输入的内容
     */
    fun getSearchText(): String?

    /**
     * 输入框被隐藏
     *
     */
    fun onInputHide()

    fun enterUrlOrWord(keyword: String)

}
