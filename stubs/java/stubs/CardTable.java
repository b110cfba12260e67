/*
 * Stand-in for a card in the reader: the card table, a plain text file with one COMMAND_HEX=REPLY_HEX
 * a line and # comments. The longest command prefix that matches wins; no match gets the error
 * status word 6F00. Both reader stand-ins answer from it.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class CardTable {

    public static final String NO_MATCH = "6F00";

    private final Map<String, String> replies = new LinkedHashMap<>();

    public CardTable(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                int eq = line.indexOf('=');
                put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    /** A later line for the same command replaces the earlier one. */
    public void put(String command, String reply) {
        replies.put(command.toUpperCase(), reply.toUpperCase());
    }

    public String answer(String command) {
        String best = null;
        for (String prefix : replies.keySet()) {
            if (command.toUpperCase().startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? NO_MATCH : replies.get(best);
    }
}
