/*
 * Runs a single-client socket server on port 4444: it binds, accepts one connection, wraps the
 * socket streams and hands each received text line to one WizardServerController. The input stream
 * goes to the controller along with the line, so that it can read raw file bytes that follow a
 * request. The loop ends when the client closes its side or the controller's result is "Exit". The
 * streams and sockets are then closed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public class WizardServer {
	/**
	//use #  character as the token delimiter;
	//the first token tells the switch
	//which  method to be called
	 */

    public static void main(String[] args) throws IOException {   

        // A failure to bind, accept or open streams prints a message and ends the JVM with status
        // 1.
        ServerSocket serverSocket = null;
        Socket clientSocket = null;
        DataInputStream in = null;
        PrintStream out = null;
        try {
            serverSocket = new ServerSocket(4444); 
		}catch (IOException e){
               System.out.println("Could not established the connection to port 4444");
               System.exit(1);
		}
        try {
            clientSocket = serverSocket.accept();
        }catch (IOException e) {
            System.out.println("Accept failed at port 4444");
            System.exit(1);
        }
        try{   
		    in = new DataInputStream (clientSocket.getInputStream()); 
		    out = new PrintStream (clientSocket.getOutputStream());  //will send to client
        }catch(IOException e){
            System.out.println("Could not open the streams");
            System.exit(1);
        }
        String inputLine;
        WizardServerController wc = new WizardServerController();
        while ((inputLine = in.readLine()) != null) {
            System.out.println("message from client is :"+inputLine);
	        if(wc.processRequest(inputLine, in, out).equals("Exit"))
		        break; 
	    }
	    in.close(); 
	    out.close(); 
        clientSocket.close();
        serverSocket.close();
    }   
}
