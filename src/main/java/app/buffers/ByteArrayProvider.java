package app.buffers;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

/**
 * {@link Resource} implementation for {@code byte[]} buffers.
 */
public class ByteArrayProvider implements Resource<byte[]> {

    private final byte[] bytes;

    public ByteArrayProvider(byte[] bytes) {
        // get returns the reference Preconditions.checkNotNull produced, and getSize reports its length.
        this.bytes = Preconditions.checkNotNull(bytes);
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public int getSize() {
        return bytes.length;
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public void recycle() {
    }
}
