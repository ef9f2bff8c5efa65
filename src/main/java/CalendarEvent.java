/*
 * Holds one calendar entry: start and end Dates plus a description, kept Serializable for object
 * streams.
 */
import java.io.Serializable;
import java.util.Date;

class CalendarEvent implements Serializable {
    public Date startTime;
    public Date endTime;
    public String description;
    
    public CalendarEvent(Date start, Date end, String description){
        this.startTime = start;
        this.endTime = end;
        this.description = description;
    }
}
