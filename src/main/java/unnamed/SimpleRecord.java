/*
 * Plain public data holder: an integer id with name, description and URL.
 */
package unnamed;

public class SimpleRecord {

	public int id;
	
	public String name;
	
	public String description;
	
	public String url;
	
}
