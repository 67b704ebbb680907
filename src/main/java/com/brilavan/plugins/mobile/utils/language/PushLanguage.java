/*
 * Two constants, each naming a language and region pair.
 */
package com.brilavan.plugins.mobile.utils.language;

/**
 * The language that push messages are asked in.
 */
public enum PushLanguage {
    ZH_CN,
    EN_US
}
