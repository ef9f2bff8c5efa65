/*
 * Shows client use of RemoteCalendar: connects to a server on port 4343 of this machine, adds four
 * events, lists a range and prints each returned event.
 */
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class Example {
  public static void main(String[] args) {
    RemoteCalendar cal;
    
    try {
      cal = new RemoteCalendar("localhost", 4343);
      cal.addEvent(new Date(43284328), new Date(43299842), "event something or other");
      cal.addEvent(new Date(43), new Date(55431), "jfldsajfdskjfsldf sa");
      cal.addEvent(new Date(4535345), new Date(4543544), "fjdlksajfdsjf afdsj lks");
      cal.addEvent(new Date(43), new Date(543254), "aFDdzFdfa");
      
      // All four events start at or after 0 and end before 1000000000, so each falls inside the
      // range; events already saved on the server in that range are listed too.
      Map events = cal.listEvents(new Date(0), new Date(1000000000));
      System.out.println("printing events");
      for(Iterator i = events.entrySet().iterator(); i.hasNext();){
                  Map.Entry entry = (Map.Entry)i.next();
                  CalendarEvent event = (CalendarEvent)entry.getValue();
                  System.out.println(entry.getKey()+" "+event.startTime.getTime()+" "+event.endTime.getTime()+" "+event.description);               
              }
      cal.close();
    } catch (RemoteCalendarException rce) {
      System.out.println(rce);
    }
  }
}
