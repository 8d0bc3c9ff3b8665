/*
 * Builds the hex text frames for device commands. Each frame is an opcode plus hex-encoded
 * arguments, padded with zeros to 16 characters and wrapped in AA at the front and A5 at the end.
 * Speed and frequency levels pass through fixed lookup tables before encoding. Out-of-range
 * levels, areas and patterns are clamped, not rejected.
 */
package com.nortetia.tennis.utils;

public abstract class CommandUtils {
    /**
     * Speed values by area (rows 0 to 3) and by level (columns 0 to 12, for levels 1 to 13).
     */
    private static final int[][] AREA_SPEED_CONFIG = new int[][]{
            {48, 50, 52, 54, 56, 58, 60, 62, 64, 66, 68, 70, 75},
            {55, 58, 60, 62, 64, 66, 68, 71, 74, 77, 85, 92, 100},
            {56, 60, 64, 67, 69, 71, 73, 76, 81, 88, 95, 102, 115},
            {70, 82, 98, 110, 120, 130, 142, 155, 170, 190, 210, 230, 252}
    };
    /**
     * Values sent for frequency levels 1 to 10; each higher level sends a smaller value.
     */
    private static final int[] FREQUENCY_CONFIG = new int[]{
            88, 80, 72, 65, 57, 49, 41, 34, 26, 18
    };

    /**
     * A body longer than 16 characters is kept whole, not cut. For example, 6B becomes
     * AA6B00000000000000A5.
     */
    public static String buildCommand(String command) {
        int length = command.length();
        if (length < 16) {
            command = command + "0".repeat(16 - length);
        }
        return "AA" + command + "A5";
    }

    /**
     * Returns uppercase hex, left-padded with zeros to endLength. Longer results are kept whole:
     * 300 with width 2 gives 12C, and a negative number gives its eight-digit two's-complement
     * form.
     */
    public static String decimalToHex(int decimal, int endLength) {
        String hex = Integer.toHexString(decimal).toUpperCase();
        if (hex.length() < endLength) {
            return "0".repeat(endLength - hex.length()) + hex;
        } else {
            return hex;
        }
    }

    public static String decimalToHex(int decimal) {
        return decimalToHex(decimal, 2);
    }

    public static String buildDidiCommand() {
        return buildCommand("66");
    }

    /**
     * Example: level 3 in area 1 selects row 1, column 2, which is speed 60. That is hex 3C, so
     * the frame is AA633C000000000000A5.
     */
    public static String buildSpeedCommand(int level, int area) {
        area = Math.max(0, Math.min(area, AREA_SPEED_CONFIG.length - 1));
        int index = Math.max(0, Math.min(level - 1, AREA_SPEED_CONFIG[area].length - 1));
        int speed = AREA_SPEED_CONFIG[area][index];
        return buildCommand("63" + decimalToHex(speed));
    }

    public static String buildSpeedCommand(int level) {
        return buildSpeedCommand(level, 0);
    }

    /**
     * Level 1 or below sends 88 (hex 58); level 10 or above sends 18 (hex 12).
     */
    public static String buildFrequencyCommand(int level) {
        int index = Math.max(0, Math.min(level - 1, FREQUENCY_CONFIG.length - 1));
        int frequency = FREQUENCY_CONFIG[index];
        return buildCommand("61" + decimalToHex(frequency));
    }

    /**
     * Positive degrees use direction 01 and negative degrees use 02, followed by the magnitude in
     * hex. Before framing, 30 gives 62011E and 0 gives 620000.
     */
    public static String buildRotateCommand(int degree) {
        String command;
        if (degree == 0) {
            command = "0000";
        } else {
            command = degree > 0 ? "01" : "02";
            command = command + decimalToHex(Math.abs(degree));
        }
        return buildCommand("62" + command);
    }

    /**
     * Angles are scaled by 100 and truncated toward zero, so 12.5 becomes 1250, which is hex 04E2.
     */
    public static String buildAngleCommand(double nAngle, double hAngle) {
        String nAngleHex = decimalToHex((int) (100 * nAngle), 4);
        String hAngleHex = decimalToHex((int) (100 * hAngle), 4);
        return buildCommand("6C" + nAngleHex + hAngleHex);
    }

    public static String buildStartServeCommand(int pattern) {
        // The pattern is clamped to 0..3 and shifted to 1..4, so the digit after 6A0 is always a
        // single character.
        pattern = Math.max(0, Math.min(pattern, 3)) + 1;
        return buildCommand("6A0" + pattern);
    }

    public static String buildStopServeCommand() {
        return buildCommand("6B");
    }

    public static String buildMiniShakeCommand(boolean on) {
        return buildCommand(on ? "7301" : "7300");
    }

    /**
     * The no-argument form sends the off code 7300.
     */
    public static String buildMiniShakeCommand() {
        return buildMiniShakeCommand(false);
    }

}
