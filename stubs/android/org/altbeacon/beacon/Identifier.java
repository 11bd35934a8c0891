// Stand-in for AltBeacon's org.altbeacon.beacon.Identifier (the library can't be loaded here): one
// beacon identifier (a UUID, or a number such as major/minor) kept as its text.
package org.altbeacon.beacon;

public class Identifier {
    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    public static Identifier parse(String text) {
        return new Identifier(text.toLowerCase());
    }

    public static Identifier fromInt(int value) {
        return new Identifier(String.valueOf(value));
    }

    public int toInt() {
        return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && ((Identifier) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
