// Stand-in for Printooth's printable item: something that turns into ESC/POS bytes for the printer.
package com.mazenrashed.printooth.data.printable;

public interface Printable {
    byte[] getBytes();
}
