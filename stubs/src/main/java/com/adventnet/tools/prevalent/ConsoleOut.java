// Stand-in for the host framework's console output of command-line tools.
package com.adventnet.tools.prevalent;

public class ConsoleOut {
    public static void println(String message) {
        System.out.println(message);
    }
}
