/*
 * Holds a shared string constant that TennisService uses as its notification channel name.
 */
package com.nortetia.tennis.constant;

public interface AppConstants {

    String APP_DIR = "lovetennis";
}
