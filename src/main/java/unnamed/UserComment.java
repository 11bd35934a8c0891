package unnamed;

import java.util.Date;

/**
 * A user comment with its rating on an element, kept locally until it is uploaded. type is a
 * MapFeature ordinal.
 */
public class UserComment {

    public int idOld;
    public Integer idElement;
    public int type;
    public double rating;
    public String comment;
    public Date createdAt;
    public Date synchedAt;

    public UserComment() {
    }

    public UserComment(int idOld, int type, Integer idElement, double rating, String comment, Date createdAt) {
        this.idOld = idOld;
        this.type = type;
        this.idElement = idElement;
        this.rating = rating;
        this.comment = comment;
        this.createdAt = createdAt;
    }
}
