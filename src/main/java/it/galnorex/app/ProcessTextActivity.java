package it.galnorex.app;

/**
 * A separate activity class for the text-selection entry point; all handling
 * is inherited from MainActivity.
 */
public final class ProcessTextActivity extends MainActivity {}
