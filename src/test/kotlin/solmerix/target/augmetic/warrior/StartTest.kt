package solmerix.target.augmetic.warrior

import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import solmerix.target.augmetic.warrior.activity.LoginActivity

class StartTest : AppTest() {

    @Test
    fun startWithNobodySignedInOpensLogin() {
        val splash = launch()
        val login = next(splash)

        assertTrue(splash.isFinishing)
        assertTrue(login is LoginActivity)
        val button = login.findViewById<MaterialButton>(R.id.btnLogin)
        assertEquals(app.getString(R.string.btn_login_google), button.text.toString())
    }
}
