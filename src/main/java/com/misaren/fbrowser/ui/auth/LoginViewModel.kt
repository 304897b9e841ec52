/*
 * Sends a quick-login token to the remote API; a non-null user is signed in and success is posted,
 * while an error posts its message to failed.
 */
package com.misaren.fbrowser.ui.auth

import androidx.lifecycle.MutableLiveData
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.ui.base.BaseViewModel
import com.misaren.fbrowser.utils.LogHelper
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LoginViewModel: BaseViewModel() {

    val success = MutableLiveData<Unit>()
    val failed = MutableLiveData<String>()

    @OptIn(DelicateCoroutinesApi::class)
    fun quickLogin(token: String) {
        GlobalScope.launch {

            fetch { Retrofiter.api.quickLogin(token) }.onSuccess {

                it?.also {
                    UserSignInHandler.getInstance().signIn(it)
                    // postValue rather than setValue, because this coroutine runs on the default
                    // dispatcher, off the main thread.
                    success.postValue(Unit)
                }
                LogHelper.e("login", it)

            }.onFailure {
                failed.postValue(it.message ?: "failed")
            }

        }
    }

}
