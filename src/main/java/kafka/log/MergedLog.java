/*
 * Splits a partition directory name at its last dash, so tier-topic-3 gives topic tier-topic and
 * partition 3, and recognises tier state files by the .tierstate suffix.
 */
package kafka.log;

import java.io.File;

import org.apache.kafka.common.TopicPartition;

public class MergedLog {
    public static TopicPartition parseTopicPartitionName(File dir) {
        String name = dir.getName();
        int index = name.lastIndexOf('-');
        return new TopicPartition(name.substring(0, index), Integer.parseInt(name.substring(index + 1)));
    }

    public static boolean isTierStateFile(File file) {
        return file.getName().endsWith(".tierstate");
    }
}
