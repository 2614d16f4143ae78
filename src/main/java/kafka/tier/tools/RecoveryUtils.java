/*
 * Builds a command-line flag by putting two dashes before a name, so log.dir gives --log.dir.
 */
package kafka.tier.tools;

public class RecoveryUtils {
    public static String makeArgument(String name) {
        return "--" + name;
    }
}
