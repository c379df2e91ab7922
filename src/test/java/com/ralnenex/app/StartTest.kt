/*
 * Checks the app's entry: StartActivity opens LoginActivity within three seconds of looper time
 * and finishes, and with a stored login LoginActivity goes straight on to MainActivity.
 */
package com.ralnenex.app

import com.ralnenex.app.activity.LoginActivity
import com.ralnenex.app.activity.MainActivity
import com.ralnenex.app.activity.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun startPageFadesInThenOpensLogin() {
        val start = start(StartActivity::class.java)
        idle(3000)
        assertEquals(LoginActivity::class.java.name, started(start)!!.component!!.className)
        assertTrue(start.isFinishing)
    }

    @Test
    fun storedLoginGoesOnToMain() {
        login()
        val login = start(LoginActivity::class.java)
        // The start is checked at once, with no idling.
        assertEquals(MainActivity::class.java.name, started(login)!!.component!!.className)
    }
}
