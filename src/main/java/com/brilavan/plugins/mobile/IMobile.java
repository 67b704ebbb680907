package com.brilavan.plugins.mobile;

/**
 * A part of the Mobile plugin that IMobileFactory keeps one instance of.
 */
public interface IMobile {
}
