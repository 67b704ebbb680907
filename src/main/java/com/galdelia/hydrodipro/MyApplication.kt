/*
 * Sets the application's base context from LangUtils and initialises the language
 * ConfigurationManager once the application is created.
 */
package com.galdelia.hydrodipro

import android.content.Context
import com.brilavan.commonlibs.BaseApplication
import com.brilavan.plugins.mobile.utils.language.ConfigurationManager
import com.brilavan.plugins.mobile.utils.language.LangUtils

class MyApplication: BaseApplication() {
    override fun attachBaseContext(base: Context?) {
        // attachBaseContext runs before onCreate, so this wrapping happens before
        // ConfigurationManager.init below.
        super.attachBaseContext(LangUtils.getConfigurationContext(base))
    }

    override fun onCreate() {
        super.onCreate()
        //设置语言包
        ConfigurationManager.init(this)
    }
}
