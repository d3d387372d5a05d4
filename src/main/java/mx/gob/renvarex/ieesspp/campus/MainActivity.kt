/*
 * Shows the Compose UI rooted at AppRoot, themed by the system dark-mode setting. The container
 * comes from the application object, so it survives activity recreation.
 */
package mx.gob.renvarex.ieesspp.campus

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import mx.gob.renvarex.ieesspp.campus.ui.AppRoot
import mx.gob.renvarex.ieesspp.campus.ui.theme.IeessppTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as CampusApp).container
        setContent { IeessppTheme(isSystemInDarkTheme()) { AppRoot(container) } }
    }
}
