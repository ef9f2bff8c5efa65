/*
 * Client side of the line protocol: each method writes one command line over a single socket and
 * reads the reply, turning an ERROR line into a RemoteCalendarException carrying the server's
 * message. Calls must not overlap, since replies are read in order from one stream, and close ends
 * the session.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class RemoteCalendar {
	private Socket server;

	private PrintWriter out;

	private BufferedReader in;
                
	/**
	 * Any failure connecting or opening the streams becomes a RemoteCalendarException.
	 */
	public RemoteCalendar(String hostname, int port) throws RemoteCalendarException {
		try {
			server = new Socket(hostname, port);
			out = new PrintWriter(server.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(server
					.getInputStream()));
		} catch (Exception ex) {
			throw new RemoteCalendarException("Connection error " + ex);
		}
	}
	
        public int addEvent(Date start, Date end, String description) throws RemoteCalendarException{
                // Line breaks in the description become spaces, because the server reads one
                // command per line and takes the rest of that line as the description.
                out.println("ADD "+start.getTime()+" "+end.getTime()+" "+description.replaceAll("[\r\n]+", " "));
		StringTokenizer st = null;
                try{ st = new StringTokenizer(in.readLine());  } catch (Exception e) { throw new RemoteCalendarException("Error creating StringTokenizer"); }
                if(st.nextToken().toLowerCase().equals("ok")){
                    return Integer.parseInt(st.nextToken());
                } else {
                    // For ERROR not enough parameters, the first token is ERROR and the rest of
                    // the line, not enough parameters, becomes the message.
                    throw new RemoteCalendarException(st.nextToken("\n").trim());
                }
        }
        
        public void deleteEvent(int eventId) throws RemoteCalendarException {
           try {
			out.println("DELETE "+eventId);
			StringTokenizer st = new StringTokenizer(in.readLine());
                        if(st.nextToken().toLowerCase().equals("ok")){
                            return;
                        } else {
                             throw new RemoteCalendarException(st.nextToken("\n").trim());
                        }
		} catch (RemoteCalendarException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RemoteCalendarException("Connection error " + ex);
		}
        }
        
        public void updateEvent(int eventId, Date start, Date end, String description) throws RemoteCalendarException {
            try {
			out.println("UPDATE "+eventId+" "+start.getTime()+" "+end.getTime()+" "+description.replaceAll("[\r\n]+", " "));
			StringTokenizer st = new StringTokenizer(in.readLine());
                        if(st.nextToken().toLowerCase().equals("ok")){
                            return;
                        } else {
                            throw new RemoteCalendarException(st.nextToken("\n").trim());
                        }
		} catch (RemoteCalendarException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RemoteCalendarException("Connection error " + ex);
		}
        }
        
        /**
         * A null to sends the one-argument LIST for events containing from.
         */
        public Map listEvents(Date from, Date to) throws RemoteCalendarException {
            try {
                if(to==null)out.println("LIST "+from.getTime());
                else out.println("LIST "+from.getTime()+" "+to.getTime());
                Map events = new TreeMap();
                String ident;
		StringTokenizer st = new StringTokenizer(in.readLine());
		// Reads one event line per iteration until a line whose first token is OK; an ERROR line
		// aborts first with its message.
		for (ident = st.nextToken();ident.toLowerCase().equals("ok")==false;) {
                    if(ident.toLowerCase().equals("error"))throw new RemoteCalendarException(st.nextToken("\n").trim());
		    Date startTime = new Date(Long.parseLong(st.nextToken()));
		    Date endTime = new Date(Long.parseLong(st.nextToken()));
		    String descr = st.nextToken("\n").trim();
		    // The first token of each event line is the event id and becomes the map key, so the
		    // TreeMap orders events by id.
		    events.put(new Integer(ident),new CalendarEvent(startTime, endTime, descr));
		    st = new StringTokenizer(in.readLine());
                    ident = st.nextToken();
		}
                return events;
            } catch (RemoteCalendarException e) {
                  throw e;
            } catch (Exception e) {
                  throw new RemoteCalendarException("Connection error " + e);
            }
          }
        
        
        public void close() throws RemoteCalendarException {
		try {
			out.println("QUIT");
			// Consumes the goodbye line before closing the socket.
			in.readLine();
			server.close();
		} catch (Exception ex) {
			throw new RemoteCalendarException("Connection error " + ex);
		}
        }
}
