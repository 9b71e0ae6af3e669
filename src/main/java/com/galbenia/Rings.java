/*
 * Starts the application: reads single-letter options from the first command-line argument, prints
 * a boxed startup banner, and applies persisted hardware, audio and output-device settings. It
 * then constructs an instance, whose constructor sets the window title and starts the JavaFX
 * window. The license and help options exit the process before any banner, settings or window work
 * happens. Persisted settings are always applied before the window is started.
 */
package com.galbenia;

import com.galbenia.config.PersistentProperties;
import com.galbenia.ui.FXApp;

/**
 * Main application class for Rings, a JavaFX-based digital audio workstation.
 * <p>
 * Command-line options:
 * <ul>
 *   <li>{@code p} - Uses specified properties file</li>
 *   <li>{@code o} - Enables debug output</li>
 *   <li>{@code r} - Enables ray tracing engine debug output</li>
 *   <li>{@code c} - Enables camera engine debug output</li>
 *   <li>{@code e} - Enables event system debug output</li>
 *   <li>{@code l} - Displays license information</li>
 *   <li>{@code n} - Uses network resources</li>
 * </ul>
 *
 * @see RingsJavaFX
 */
@SuppressWarnings("ALL")
public class Rings {
    /** Application name used for identification. */
    public static String appName = "rings";

    /** Current version number displayed in the startup banner. */
    public static String versNum = "0.42";

    /** Administrative contact email for support inquiries. */
    public static String adminEmail = "admin@rings.example";

    /** Full version string combining app name and version number. */
    public static String vers = "Rings (Version " + versNum + ")";

    /** Copyright date string displayed in the startup banner. */
    public static String copyrightDate = "Copyright 2026";

    /** Command-line help text displayed when option {@code h} is specified. */
    public static final String help = "Usage: " + appName + " [OPTIONS] [SUB-OPTIONS]\n" +
            "Options:\n" +
            "\tp - Uses specified properties file\n" +
            "\to - Enables debug output\n" +
            "\tr - Enables ray tracing engine debug output\n" +
            "\ts - Enables surface debug output\n" +
            "\tc - Enables camera engine debug output\n" +
            "\te - Enables event system debug output\n" +
            "\tl - Displays license information\n" +
            "\tn - Uses network resources\n" +
            "\th - Displays this help\n" +
            "Options should follow the execution command with no spaces between options.\n" +
            "For example,\n" +
            "\trings or\n" +
            "Would run rings with debug output enabled, specifically for raytracing.\n";

    /** Sensitivity factor for rotation operations. */
    protected static final double rotateSensitivity = 0.1;

    private int mouseDownX = -1;
    private int mouseDownY = -1;
    private int mouseDragX = -1;
    private int mouseDragY = -1;

    /**
     * Application entry point for Rings.
     * <p>
     * Parses command-line options:
     * <ul>
     *   <li>{@code l} - Display license and exit</li>
     *   <li>{@code h} - Display help and exit</li>
     * </ul>
     * <p>
     * Then displays the startup message, configures audio hardware
     * from persisted settings, and launches the JavaFX application.
     *
     * @param args Command-line arguments (options can be combined without spaces)
     */
    public static void main(String[] args)  {
        // With no arguments the option loop is skipped and startup goes straight to the banner.
        if (args.length > 0) {
            // Options are read one character at a time from the first argument only, so "lh" is
            // two options and any further arguments are never looked at.
            for (int i = 0; i < args[0].length(); i++) {
                // substring(i, i + 1) turns each character into a one-character string so it can
                // be compared with equals.
                String option = args[0].substring(i, i + 1);

                // The license option prints and exits at once, so letters after it in the same
                // argument are never examined and no banner, settings or window follow.
                if (option.equals("l")) {
                    System.out.println(copyrightDate + " Alex Example");
                    System.out.println(" \n" +
                            "  Licensed under the Apache License, Version 2.0 (the \"License\");\n" +
                            "  you may not use this file except in compliance with the License.\n" +
                            "  You may obtain a copy of the License at\n" +
                            " \n" +
                            "     http://www.apache.org/licenses/LICENSE-2.0\n" +
                            " \n" +
                            "  Unless required by applicable law or agreed to in writing, software\n" +
                            "  distributed under the License is distributed on an \"AS IS\" BASIS,\n" +
                            "  WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n" +
                            "  See the License for the specific language governing permissions and\n" +
                            "  limitations under the License.");

                    System.exit(0);
                } else if (option.equals("h")) {
                    System.out.println(help);

                    // Same early exit as the license option: the help text is printed and the
                    // process ends before any settings are applied.
                    System.exit(0);
                } else {
                    // Every other character is reported and the loop moves on, so an unrecognised
                    // letter never stops startup.
                    System.out.println("Unknown option: " + option);
                }
            }
        }

        // The banner goes to standard output before any persisted settings are applied.
        Rings.startupMessage();

        // Initialize hardware and audio settings from persisted configuration
        PersistentProperties.applyHardwareProperties();
        // These calls finish before the constructor runs, so the JavaFX window only starts once
        // the hardware, audio and output-device settings are in effect.
        PersistentProperties.applyAudioProperties();
        PersistentProperties.applyOutputDeviceProperties();

        // Create and show the window
        new Rings();
    }

    /**
     * Creates and initializes the Rings application.
     * Sets the application title and starts the JavaFX window.
     */
    public Rings() {
        // Set the application title
        FXApp.setApplicationTitle(vers);

        // Create the window
        RingsJavaFX.start();
    }

    /**
     * Displays the ASCII art startup banner with version and copyright information.
     */
    protected static void startupMessage() {
        // Each art row is centred on its own, so the shorter row of stars gets wider padding than
        // the letter rows.
        String[] asciiArt = {
                ".______      __  .__   __.   _______     ______.",
                "|   _  \\    |  | |  \\ |  |  /  _____|   /      |",
                "|  |_)  |   |  | |   \\|  | |  |  __    |   (---`",
                "|      /    |  | |  . `  | |  | |_ |    \\   \\   ",
                "|  |\\  \\---.|  | |  |\\   | |  |__| | .---)   |  ",
                "| _| `.____||__| |__| \\__|  \\______| |______/   "," * * * * * * * * * * * * * ",
        };

        String copyright = copyrightDate + " Alex Example <" + adminEmail + ">";
        String support = "Visit rings.example for Support";
        String donate1 = "Your Donations Can Support";
        String donate2 = "Ongoing Development <+> donate.example";
        String hyphen = "-";
        // The single hyphen becomes a centred one-character separator between the support line and
        // the donation lines.
        String[] noteTexts = {vers, copyright, support, hyphen, donate1, donate2};

        // Only the first art row and the notes are measured. Every other art row must be no wider
        // than the first, or its padding would go negative and repeat would throw.
        int maxLength = Math.max(asciiArt[0].length(), vers.length());
        for (String noteText : noteTexts) {
            maxLength = Math.max(maxLength, noteText.length());
        }

        // Create the top and bottom borders
        String border = "+" + "-".repeat(maxLength + 2) + "+";

        // Print the top border
        System.out.println(border);

        // Print each line of the ASCII art centered within the border
        for (String line : asciiArt) {
            // The left side gets the floor of half the spare width and the right side gets the
            // rest, so an odd remainder lands on the right: maxLength 50 and a 47-character line
            // give 1 space left and 2 right.
            int padding = (maxLength - line.length()) / 2;
            // Each row is "| " plus exactly maxLength characters plus " |", the same width as the
            // border's "+", maxLength + 2 dashes and "+".
            String paddedLine = "| " + " ".repeat(padding) + line + " ".repeat(maxLength - line.length() - padding) + " |";
            System.out.println(paddedLine);
        }

        // The notes are centred the same way below the art, in the order of noteTexts.
        for (String noteText : noteTexts) {
            int padding = (maxLength - noteText.length()) / 2;
            String paddedLine = "| " + " ".repeat(padding) + noteText + " ".repeat(maxLength - noteText.length() - padding) + " |";
            System.out.println(paddedLine);
        }

        // Print the bottom border
        System.out.println(border);
    }
}
