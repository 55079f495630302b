// Stand-in for Printooth's raw printable: bytes sent to the printer as they are.
package com.mazenrashed.printooth.data.printable;

public class RawPrintable implements Printable {
    private final byte[] data;

    private RawPrintable(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] getBytes() {
        return data;
    }

    public static class Builder {
        private final byte[] data;

        public Builder(byte[] data) {
            this.data = data;
        }

        public Printable build() {
            return new RawPrintable(data);
        }
    }
}
