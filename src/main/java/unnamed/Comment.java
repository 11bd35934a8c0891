/*
 * Plain holder for one comment's date, text and optional rating.
 */
package unnamed;

import java.util.Date;

public class Comment
{
    public Date date;
    public String text;
    public Double rating;

    public Comment()
    { }
}
