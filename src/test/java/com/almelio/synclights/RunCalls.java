/*
 * Plays the Dart side against the app from a script. It reads the file named by the calls property
 * and echoes each non-blank line, then either passes the number after wait to DartSide.idle or
 * sends the method on a channel and prints the reply. After every line it prints, then clears,
 * what the app pushed, so each push is shown once, under the line that caused it.
 */
package com.almelio.synclights;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The run example: mvn -q test -Dtest=RunCalls -Dcalls=FILE. Starts MainActivity on a phone set
 * up as a user's would be, then sends each line of FILE as the Dart UI would: "ble|songs method
 * [name=value ...]" (a whole number goes as an Integer, anything else as text), or "wait ms".
 */
@RunWith(RobolectricTestRunner.class)
public class RunCalls {
    @Test
    public void run() throws Exception {
        DartSide.setUpPhone();
        DartSide dart = new DartSide();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split("\\s+");
            // Trimming and splitting a blank line leaves one empty word, so blank lines are
            // skipped here.
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("wait")) {
                DartSide.idle(Long.parseLong(words[1]));
            } else {
                List<Object> arguments = new ArrayList<>();
                for (int index = 2; index < words.length; index++) {
                    // Every word after the method must hold an equals sign. Names and values go
                    // into one flat list, name then value: count=-3 adds "count" and Integer -3,
                    // rate=1.5 stays text, and the limit of 2 keeps later signs, so a=b=c gives
                    // value "b=c".
                    String[] pair = words[index].split("=", 2);
                    arguments.add(pair[0]);
                    arguments.add(pair[1].matches("-?\\d+") ? (Object) Integer.valueOf(pair[1]) : pair[1]);
                }
                // Any first word but ble, a misspelling included, goes to the songs channel.
                String channel = words[0].equals("ble") ? DartSide.BLE : DartSide.SONGS;
                System.out.println("< " + dart.send(channel, words[1], arguments.toArray()));
            }
            for (String message : dart.pushed) {
                System.out.println("pushed: " + message);
            }
            dart.pushed.clear();
        }
    }
}
