/*
 * Starts the calendar service: binds a server socket to the port given as the only argument, loads
 * the shared calendar from save.obj in the working directory and hands each accepted connection to
 * its own handler thread.
 */
import java.net.ServerSocket;
import java.net.Socket;

public class CalendarServer {

  public static void main(String[] args) {
    

    if (args.length != 1) {
      System.err.println("Usage:");
      System.err.println("\t java CalendarServer <port_number>");
      System.err.println();
      System.exit(0);
    }
    
    ServerSocket server = null;
    
    try {
      server = new ServerSocket(Integer.parseInt(args[0]));
    }catch(Exception e) {
      System.err.println(e);
      System.exit(0);
    };
    
    Calendar calendar = new Calendar("save.obj");
    
    System.out.println("Waiting for connections...");
		System.out.println();
          
    while(true){
      try {
        Socket client = server.accept();
        CalendarClientHandler handler = new CalendarClientHandler(client, calendar);
        handler.start();
      } catch (Exception e) {
        // A failed accept is logged and the loop keeps serving.
        System.err.println(e);
        continue;
      }
    }
  }
}
