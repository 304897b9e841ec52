/*
 * Calls the API through Retrofiter.api against the server that StubServer.start launches, with
 * RemoteFun's fetch wrapping each call in a Result. Once signed in with the user from quickLogin,
 * a bookmark can be added and then listed back by id. Once signed out, getAllBookmarks fails with
 * an ApiCodeException that carries the server's 401.
 */
package com.misaren.fbrowser.data.remote

import com.misaren.fbrowser.extension.RemoteFun
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.auth.UserSignInHandler
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class RetrofiterTest : RemoteFun {
    @After
    fun tearDown() = resetSingletons()

    @Before
    fun setUp() {
        RuntimeEnvironment.getApplication()
        StubServer.start()
    }

    @Test
    fun signedInCallsCarryTokenAndCommonParams() = runBlocking {
        // getOrThrow fails the test with the call's own exception if the login does not succeed.
        val user = fetch { Retrofiter.api.quickLogin("one-click-token") }.getOrThrow()
        UserSignInHandler.getInstance().signIn(user)
        val added = fetch { Retrofiter.api.addBookmark("Docs", "https://docs.example", 1, "Root") }.getOrThrow()
        // The list must hold exactly the one bookmark just added, matched by id.
        assertEquals(listOf(added.id), fetch { Retrofiter.api.getAllBookmarks() }.getOrThrow().map { it.id })
        // The relative path goes to sync.app.example, whose server lists the home links only with vc and chl.
        assertEquals("Wikipedia", fetch { Retrofiter.api.getHomeQuick("sign", "cl", 13, 17) }.getOrThrow().first().name)
    }

    @Test
    fun signedOutCallFailsWithTheServerStatus() = runBlocking {
        // Signing out first makes the request go without a user's token.
        UserSignInHandler.getInstance().signOut()
        // exceptionOrNull takes out the failure, and the cast expects an ApiCodeException.
        val failure = fetch { Retrofiter.api.getAllBookmarks() }.exceptionOrNull() as ApiCodeException
        assertEquals(401, failure.code)
    }
}
