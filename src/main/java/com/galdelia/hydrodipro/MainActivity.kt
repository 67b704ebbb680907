/*
 * Runs the Capacitor bridge activity on a base context that ConfigurationManager builds from the
 * incoming one.
 */
package com.galdelia.hydrodipro

import android.content.Context
import com.brilavan.plugins.mobile.utils.language.ConfigurationManager
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun attachBaseContext(newBase: Context?) {
        // The superclass stores the wrapped context as this activity's base.
        super.attachBaseContext(ConfigurationManager.getInstance().getConfigurationContext(newBase))
    }
}
