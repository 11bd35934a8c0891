/*
 * Holds one latitude and longitude pair as public fields.
 */
package unnamed;

public class Coordinates {

    public double latitude;
    public double longitude;

}
