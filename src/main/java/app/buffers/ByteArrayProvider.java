package app.buffers;

import f9.k_2;

import m8.v_2;

/**
 * {@link v_2} implementation for {@code byte[]} buffers.
 */
public class ByteArrayProvider implements v_2<byte[]> {

    private final byte[] bytes;

    public ByteArrayProvider(byte[] bytes) {
        // get returns the reference k_2.d produced, and b reports its length.
        this.bytes = k_2.d(bytes);
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public int b() {
        return bytes.length;
    }

    @Override
    public Class<byte[]> d() {
        return byte[].class;
    }

    @Override
    public void c() {
    }
}
