/*
 * Serves one client connection on its own thread, reading line commands ADD, LIST, DELETE, UPDATE
 * and QUIT in any letter case and calling the shared Calendar for each. Every request gets one
 * reply line starting with OK or ERROR, except LIST, which first sends one line per event and then
 * a bare OK line. Times travel as millisecond values passed to Date. The loop ends on QUIT or when
 * reading or writing throws, after which the socket is closed.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

class CalendarClientHandler extends Thread {
  private Socket client;
  private Calendar cal;
  public CalendarClientHandler(Socket client, Calendar cal){
    this.client = client;
    this.cal = cal;
  }   
  
  public void run(){
      System.out.println("["+client.getInetAddress().getHostAddress()+":"+client.getPort()+"] connection established and thread created");
      try {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        // Autoflush makes each println reach the client at once, which the request-reply exchange
        // depends on.
        PrintWriter out = new PrintWriter(client.getOutputStream(), true);
        StringTokenizer st;
        while(true){
            // At end of stream readLine returns null and the tokenizer constructor throws, which
            // leaves the loop through the outer catch.
            st = new StringTokenizer(in.readLine());
            // Skip empty lines
            if(st.countTokens()>0){
                String cmd = st.nextToken();
                if(cmd.toLowerCase().equals("add")){
                    // ADD
                    if(st.countTokens()>=3){
                        // a) Read starttime, endtime and description
                        Date start = null;
                        Date end = null;
                        // Both times are parsed before the description so the tokenizer sits just
                        // past them.
                        try {
                            start = new Date(Long.parseLong(st.nextToken()));
                            end = new Date(Long.parseLong(st.nextToken()));    
                        } catch (Exception e){
                            out.println("ERROR invalid starttime or endtime");
                            continue;
                        }
                        // Switching the delimiter to newline returns the rest of the line, so the
                        // description keeps its spaces: ADD 100 200 team meeting gives start 100,
                        // end 200 and description team meeting. The earlier count of at least
                        // three tokens ensures one remains here.
                        String descr = st.nextToken("\n").trim();
                        // b) check if end is after starttime
                        if(start.getTime()>end.getTime()){
                            // Equal start and end are accepted; only a start later than the end is
                            // refused, before anything is stored.
                            out.println("ERROR starttime greater than endtime");
                            continue;
                        }
                        // c) adds new event to calendar.
                        int newId = cal.addEvent(start, end, descr);
                        System.out.println("["+client.getInetAddress().getHostAddress()+":"+client.getPort()+"] added new event (id #"+newId+")");
                        // The reply carries the new id, which RemoteCalendar.addEvent parses.
                        out.println("OK "+newId);                    
                    } else {
                        out.println("ERROR not enough parameters");
                    }
                } else if(cmd.toLowerCase().equals("list")){
                    // One argument asks for events containing that moment; two ask for events
                    // overlapping the range.
                    Map events;
                    // List CMD
                    if(st.countTokens()==1){
                        // a) Read starttime
                        long start = 0;
                        try {
                            start = Long.parseLong(st.nextToken());    
                        } catch (Exception e){
                            out.println("ERROR invalid starttime");
                            continue;
                        }
                        System.out.println("["+client.getInetAddress().getHostAddress()+":"+client.getPort()+"] got a list ("+start+")");
                        // b) lists calendar
                        events = cal.listEvents(new Date(start), null);
                    } else if(st.countTokens()==2){
                        // a) Read starttime and endtime
                        long start = 0;
                        long end = 0;
                        try {
                            start = Long.parseLong(st.nextToken());
                            end = Long.parseLong(st.nextToken());    
                        } catch (Exception e){
                            out.println("ERROR invalid starttime or endtime");
                            continue;
                        }
                        // b) check if end is after starttime
                        if(start>end){
                            // Ranges whose start is after their end are refused before the
                            // calendar is queried.
                            out.println("ERROR starttime greater than endtime");
                            continue;
                        }
                        // c) lists calendar
                        System.out.println("["+client.getInetAddress().getHostAddress()+":"+client.getPort()+"] got a list ("+start+" "+end+")");
                        events = cal.listEvents(new Date(start), new Date(end));
                    } else {
                        out.println("ERROR wrong paramater count");
                        continue;
                    }
                    // Print events
                    for(Iterator i = events.entrySet().iterator(); i.hasNext();){
                        // Each event line is id, start, end and description separated by spaces;
                        // the description comes last since it may itself contain spaces.
                        Map.Entry entry = (Map.Entry)i.next();
                        CalendarEvent event = (CalendarEvent)entry.getValue();
                        out.println(entry.getKey()+" "+event.startTime.getTime()+" "+event.endTime.getTime()+" "+event.description);               
                    }
                    // The bare OK line marks the end of the list for the reader.
                    out.println("OK");
                } else if(cmd.toLowerCase().equals("delete")){
                    // DELETE CMD 
                    if(st.countTokens()==1){
                        // a) Get id of event
                        int id = 0;
                        try {
                            // A non-numeric id gets an error reply and the loop reads the next
                            // line.
                            id = Integer.parseInt(st.nextToken());   
                        } catch (Exception e){
                            out.println("ERROR invalid eventID");
                            continue;
                        }
                        // b) removes event from calendar
                        cal.deleteEvent(id);
                        // The reply is OK whether or not an event with that id existed.
                        System.out.println("["+client.getInetAddress().getHostAddress()+":"+client.getPort()+"] deleted an event ("+id+")");
                        out.println("OK");
                    } else {
                        out.println("ERROR wrong paramater count");
                    }
                } else if(cmd.toLowerCase().equals("update")){
                    // Needs id, start, end and at least one description token.
                    if(st.countTokens()>=4){
                        // UPDATE CMD
                        int id = 0;
                        Date start = null;
                        Date end = null;
                        // a) Gets id, starttime and endtime
                        try {
                            id = Integer.parseInt(st.nextToken());
                            start = new Date(Long.parseLong(st.nextToken()));
                            end = new Date(Long.parseLong(st.nextToken()));    
                        } catch (Exception e){
                            out.println("ERROR invalid eventid, starttime or endtime");
                            continue;
                        }
                        // The same newline-delimiter step as ADD takes the rest of the line as the
                        // description.
                        String descr = st.nextToken("\n").trim();
                        // b) Updates event
                        cal.updateEvent(id, start, end, descr);
                        System.out.println("["+client.getInetAddress().getHostAddress()+":"+client.getPort()+"] updated event (id #"+id+")");
                        out.println("OK");                  
                    } else {
                        out.println("ERROR not enough parameters");
                    }
                } else if(cmd.toLowerCase().equals("quit")){
                    // QUIT CMD
                    out.println("Good bye.");
                    // Leaving the loop closes the connection after the goodbye line.
                    break;
                } else {
                    out.println("ERROR invalid command");
                }
            }
        }
        } catch (Exception e){
          // connection closed or failed
        }
        // Close errors are ignored; the thread finishes either way.
        try{
          client.close();
        } catch (Exception e){}
      
        System.out.println("["+client.getInetAddress().getHostAddress()+":"+client.getPort()+"] thread finished");
    }
}
