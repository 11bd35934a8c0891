package unnamed;

import java.util.Date;

/**
 * A user action on an element (click, favourite...), kept locally until it is uploaded. type is a
 * MapFeature ordinal and action an ItemInteraction ordinal.
 */
public class UserAction {

    public int idOld;
    public Integer idElement;
    public int type;
    public int action;
    public Float value;
    public Date createdAt;

    public UserAction() {
    }

    public UserAction(int idOld, int type, Integer idElement, int action, float value, Date createdAt) {
        this.idOld = idOld;
        this.type = type;
        this.idElement = idElement;
        this.action = action;
        this.value = value;
        this.createdAt = createdAt;
    }
}
