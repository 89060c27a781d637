package com.jalteza.ui;

/**
 * The reclaimer of wasted memory in the UI JVM.
 */
public interface RamDefragmenter {
}
