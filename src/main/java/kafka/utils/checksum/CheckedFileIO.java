/*
 * Wraps a FileChannel so that tier state reads go by absolute position: readFully fills a buffer
 * from a given offset and flips it for reading, and size reports the file length. Callers keep
 * track of their own offsets.
 */
package kafka.utils.checksum;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;

import org.apache.kafka.common.utils.Utils;

/** A file opened for positional reads. */
public record CheckedFileIO(FileChannel channel) implements AutoCloseable {
    public static CheckedFileIO open(Path path, OpenOption... options) throws IOException {
        // The options go straight to FileChannel.open, and with none given the file opens
        // read-only.
        return new CheckedFileIO(FileChannel.open(path, options));
    }

    public long size() throws IOException {
        return channel.size();
    }

    public void readFully(ByteBuffer buffer, long position) throws IOException {
        // Fails rather than returning short when the file ends before the buffer is full, and the
        // label goes into that error.
        Utils.readFullyOrFail(channel, buffer, position, "tier state");
        // The flip sets the limit to the bytes read and the position to zero, which the callers'
        // getLong and getInt reads depend on.
        buffer.flip();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
