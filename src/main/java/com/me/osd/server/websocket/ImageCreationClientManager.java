/*
 * Tracks WebSocket connections from imaging agents in a static map keyed by client ID, and passes
 * each agent's text messages on to the OSD agent handling code. A manager adds itself to the map
 * once its socket is ready, and removes only its own entry when the socket closes or fails. Other
 * server code uses the static methods to check whether a client is connected and to push a string
 * to its socket. Incoming text must be valid JSON. It is then handed on with the sender's client
 * ID, and a message that fails is logged and dropped.
 */
package com.me.osd.server.websocket;

import com.me.devicemanagement.framework.server.websockets.AsyncClientManager;
import com.me.devicemanagement.framework.server.websockets.AsyncSocket;
import com.me.devicemanagement.framework.server.websockets.ClientDetails;
import com.me.devicemanagement.framework.server.websockets.ClientManager;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageCreationClientManager extends AsyncClientManager {
    
    /**
     * The session ID, unique ID and socket are captured once in the constructor. The IDs are only
     * used in the connection log.
     */
    private String sessionID;
    private String uniqueID;
    private AsyncSocket clientSocket;
    /**
     * A later connection with the same client ID replaces the earlier entry; the earlier socket's
     * close then leaves the key alone, since it now points at the newer manager.
     */
    protected static Map<Long, ClientManager> imageMap = new ConcurrentHashMap<>();
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public ImageCreationClientManager(ClientDetails clientObj) {
         super(clientObj);
         // Joins client type and client ID with a colon, as in "<type>:<id>".
         this.uniqueID = this.getClientType()+":"+this.getClientId();
         this.sessionID = this.getSessionId();
         this.clientSocket = (AsyncSocket) this.getClientSocket();
         osdLogger.log( Level.INFO,"######################################################################################################");
         osdLogger.log( Level.INFO,"ImageCreationClientManager : Client connection received with uniqueID {0} and sessionID {1}",new Object[]{uniqueID,sessionID} );
         osdLogger.log( Level.INFO,"######################################################################################################");
    }
    
    @Override
    public void onSocketReady() {
        
        try {

            osdLogger.log( Level.INFO, "Inside onSocketReady() of ImageCreationClientManager...");
            
            // Registration waits for socket readiness rather than the constructor, so
            // isClientAvailable reports true only once the socket can be written to.
            imageMap.put(this.getClientId(), this);
            
        }
        catch (Exception e) {
            osdLogger.log( Level.WARNING, "Caught exception while performing operations for onSocketReady()", e);
        }
    }

    @Override
    public void onSocketClose(String closeReason) {
        
       try {

            osdLogger.log( Level.INFO, "Inside onSocketClose() of ImageCreationClientManager..."+closeReason);
            
            // Removing this manager's own entry means a client missing from the map after close
            // or error makes sendMessageToClient fail with a NullPointerException, which is
            // rethrown to the caller.
            imageMap.remove(this.getClientId(), this);
            
        }
        catch (Exception e) {
            osdLogger.log( Level.WARNING, "Caught exception while performing operations for onSocketClose()", e);
        }
    }
    
    // text messages from agent received here
    @Override
    public void onTextMessage(String textData) {
        try {
            
            // Runs for every received message before it is logged or parsed, even if the message
            // later proves invalid.
            OSDUtil.getInstance().updateServerInstallTime();
            osdLogger.log( Level.INFO, "Received text message from agent with ClientID {0} : {1} ",new Object[]{this.getClientId(),textData} );

            // Encoding to UTF-8 and decoding back yields a new String with the same characters for
            // well-formed text.
            String msgReceived =  new String(textData.getBytes("UTF-8"), "UTF-8");
            this.processIncomingTextData(msgReceived);
         
        } catch (Exception e) {
            osdLogger.log( Level.WARNING, "Caught exception while performing operations for onTextMessage()", e);
        }
    }
    
    // binary messages from agent are ignored
    @Override
    public void onBinaryMessage(byte[] bytes) {
    }
    
    @Override
    public void onSocketError(Throwable thrwbl) {
        try {

            osdLogger.log( Level.WARNING, "Inside onSocketError() of ImageCreationClientManager...",thrwbl);
            
            // The two-argument remove deletes the key only while it still maps to this manager, so
            // an error on an older, replaced socket leaves the newer connection registered.
            imageMap.remove(this.getClientId(), this);
            
        }
        catch (Exception e) {
            osdLogger.log( Level.WARNING, "Caught exception while performing operations for onSocketError()", e);
        }
    }
    
    private void processIncomingTextData(String textData) throws Exception
    {
        try {
        
            boolean validJSON = JSONParser.getInstance().isValidJSONString(textData);
            
            // Invalid JSON is turned into an exception that the catch below logs, so nothing is
            // forwarded and the agent gets no reply.
            if ( !validJSON ) {
               throw new Exception("!!!!!!! JSON string given is not in the valid format !!!!!!!");
            }
            // The handler receives the sender's client ID along with the text.
            OSDAgentUtil.getInstance().processIncomingAgentData(textData, this.getClientId());
        }
        catch (Exception e) {
           osdLogger.log( Level.WARNING, "Caught exception in registerSocketSession()", e);
        }
    }
    
    
    
     public static void sendMessageToClient (Long clientID, String textMessage) throws Exception
    {
        try {
            ClientManager clientManager = imageMap.get(clientID);
            String msgToSend =  new String(textMessage.getBytes("UTF-8"), "UTF-8");
            clientManager.getClientSocket().sendString(msgToSend, Boolean.TRUE);
        }
        catch (Exception e) {
            // Rethrows unchanged, so callers see send failures.
            throw e;
        }
    }
    
    public static boolean isClientAvailable (Long clientID) throws Exception
    {
        try {
          // Reflects the map only at this instant; a close or error can remove the entry right
          // after this returns true.
          return imageMap.containsKey(clientID);
        }
        catch (Exception e) {
            throw e;
        }
    }
}
