/**
 * The game's log: the warnings and errors that the file, audio and storage code report are
 * printed on the console of the host that runs the MIDlet.
 */
public class Debug {
    /**
     * Prints each message as one line on standard output; nothing is kept or filtered.
     */
    public static void log(String message) {
        System.out.println(message);
    }
}
