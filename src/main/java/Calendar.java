/*
 * Holds calendar events in memory, keyed by integer id, and mirrors every change to a file of
 * serialized Java objects. The constructor restores the id counter and the event map from that
 * file, and each synchronized mutator edits the map and then rewrites the file through saveToFile.
 * One instance is shared by all client threads.
 */
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class Calendar {
    private int nextId;
    private Map allEvents;
    private String saveFile;
    
    public Calendar(String file){
        saveFile = file;
        // A missing file gives an empty calendar with ids from 1; any other failure aborts
        // construction, so a present but unreadable file is never overwritten by this instance.
        try (FileInputStream objectFileIn = new FileInputStream(saveFile)) {
            ObjectInputStream objectIn = new ObjectInputStream(objectFileIn);
            nextId = ((Integer)objectIn.readObject()).intValue();
            allEvents = (TreeMap)objectIn.readObject();
        } catch(FileNotFoundException ex){
            nextId = 1;
            allEvents = new TreeMap();
        } catch(Exception ex){
            throw new RuntimeException("could not read calendar data from "+saveFile+": "+ex);
        }
    }
    
    /**
     * Stores under nextId and then advances it, so nextId-1 is the id just used: on a fresh
     * calendar the first call returns 1 and leaves nextId at 2. Deleted ids are never reused
     * because nextId only grows.
     */
    public synchronized int addEvent(Date start, Date end, String description){
        allEvents.put(new Integer(nextId), new CalendarEvent(start,end,description));
        nextId++;
       saveToFile();
        return (nextId-1);
    }
    
    /**
     * put replaces the event under id, or adds one if that id is absent, without moving nextId.
     */
    public synchronized void updateEvent(int id, Date start, Date end, String description){
        allEvents.put(new Integer(id), new CalendarEvent(start,end,description));
        saveToFile();
    }
    
    public synchronized void deleteEvent(int id){
        allEvents.remove(new Integer(id));
        saveToFile();
    }
        
    /**
     * A null to selects events whose closed interval contains from; otherwise the tests together
     * keep every event overlapping [from, to] inclusive. For 100–200, events 50–150, 150–250 and
     * 120–180 match the first three tests in turn, and 250–300 matches none.
     */
    public synchronized Map listEvents(Date from, Date to){
        Map events = new TreeMap();
        if(to==null){
            long iFrom = from.getTime();
            
            for(Iterator i = allEvents.entrySet().iterator(); i.hasNext();){
                Map.Entry entry = (Map.Entry)i.next();
                CalendarEvent event = (CalendarEvent)entry.getValue();
                long iStart = event.startTime.getTime();
                long iEnd = event.endTime.getTime();
                // Start before the point and end after it
                if(iStart <= iFrom && iEnd >= iFrom)events.put(entry.getKey(), event);               
            }
        } else {
            long iFrom = from.getTime();
            long iTo = to.getTime();
            
            for(Iterator i = allEvents.entrySet().iterator(); i.hasNext();){
                Map.Entry entry = (Map.Entry)i.next();
                CalendarEvent event = (CalendarEvent)entry.getValue();
                long iStart = event.startTime.getTime();
                long iEnd = event.endTime.getTime();
                
                // Start before list start and end after list start
                if(iStart <= iFrom && iEnd >= iFrom)events.put(entry.getKey(), event);
                // Start before list end and end after list end
                else if(iStart <= iTo && iEnd >= iTo)events.put(entry.getKey(), event);
                // Start and end between
                else if(iStart >= iFrom && iEnd <= iTo)events.put(entry.getKey(), event);
                // Start and end outside list
                else if(iStart<= iFrom && iEnd >= iTo)events.put(entry.getKey(), event);
                
            }
        }
        return events;
    }
    
    private void saveToFile(){
        // nextId must be written before the map, the order the constructor reads them. Failures
        // are only logged, which leaves the in-memory calendar ahead of the file.
        try (FileOutputStream objectFileOut = new FileOutputStream(saveFile)) {
            ObjectOutputStream objectOut = new ObjectOutputStream(objectFileOut);
            objectOut.writeObject(new Integer(nextId));
            objectOut.writeObject(allEvents);
            objectOut.flush();
            
        } catch(Exception e){
            System.err.println("WARNING! could not save calendar data: "+e);
        }
    }
    
}
