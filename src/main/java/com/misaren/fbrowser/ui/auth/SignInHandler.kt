/*
 * Declares sign-in state queries plus signIn and signOut for holding a user's session.
 */
package com.misaren.fbrowser.ui.auth

import com.misaren.fbrowser.data.model.User

interface SignInHandler {

    fun isSigned() : Boolean

    fun needSyncBookmark() : Boolean

    fun getToken() : String?

    fun signIn(user: User)

    fun signOut()

}
