/*
 * One profile attribute of a point: id, name, value and a function string. Point.addAttribute uses
 * the function to decide whether the attribute is a contact or a plain attribute. The fields are
 * public and are also reachable through getters and setters.
 */
package unnamed;

public class PointAttribute {

	public int id;
    public String name;
    public String value;
    public String function;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public  void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getFunction() {
        return function;
    }

}
