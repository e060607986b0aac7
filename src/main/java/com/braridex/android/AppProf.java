/*
 * Compile-time constants: three host names, of which MONITOR_DOMAIN forms BootActivity's
 * version-check and review URLs, and three flags all fixed to false.
 */
package com.braridex.android;

public class AppProf {
    public static final String MONITOR_DOMAIN = "monitor.survey-service.example";
    public static final String SPRINT_DOMAIN = "sprint.talk-panel.example";
    public static final String SERVEY_DOMAIN = "survey.survey-service.example";
    public static final boolean DEBUG = false;
    public static final boolean DEV = false;
    public static final boolean FORCE_TRUST = false;
}
