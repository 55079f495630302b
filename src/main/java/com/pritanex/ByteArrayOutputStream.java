package com.pritanex;

import java.io.IOException;

class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
    public ByteArrayOutputStream() {
    }

    public ByteArrayOutputStream(int size) {
        super(size);
    }

    /**
     * Narrows the inherited signature to drop IOException so callers need no try block.
     */
    @Override
    public void write(byte[] data) {
        try {
            super.write(data);
        } catch (IOException e) {
            // writing to memory is not expected to fail
        }
    }
}
