package sfs2x.client.requests.cluster;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.ArrayList;
import java.util.List;

import sfs2x.client.ISmartFox;
import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.User;
import sfs2x.client.exceptions.SFSValidationException;
import sfs2x.client.requests.BaseRequest;

/*
 * Request object.
 * Class to send a request to the Server.
 */
public class ClusterInviteUsersRequest extends BaseRequest 
{
	/**
	 * Entries are expected to be User or Buddy. execute skips anything else.
	 */
	private List<Object> invitedUsers;
	private ISFSObject params;
	private int secondsForAnswer;
	private ClusterTarget target;
	
	public static final String KEY_SERVER_ID 	= "ss";
	public static final String KEY_USER_ID 		= "ui";
	public static final String KEY_ROOM_ID 		= "rr";
	public static final String KEY_INVITED_USERS = "iu";
	public static final String KEY_INVITEE_ID 	= "ee";
	public static final String KEY_PARAMS 		= "p";
	public static final String KEY_TIME 		= "t";
	public static final String KEY_USER 		= "u";
	public static final String KEY_REPLY_ID 	= "ri";
	public static final String KEY_INVITATION_ID = "ii";
	public static final int MAX_INVITATIONS_FROM_CLIENT_SIDE = 8;
	public static final int MIN_EXPIRY_TIME = 10;
	public static final int MAX_EXPIRY_TIME = 300;

	
		
	/**
	 * Creates a new request
	 * 
	 * @param target		The server and room id that identifies the target room in the cluster
	 * @param invitedUsers	Provides a list of invited users, can be single or multiple.
	 * 						Can be instances of User or Buddy
	 * @param secondsForAnswer	Number of seconds to reply to the invitation before it expires. Time must be within the range of 10-300 seconds
	 * @param params		An optional parameter object to be delivered to the destination user
	 */
	public ClusterInviteUsersRequest(ClusterTarget target, List<Object> invitedUsers, int secondsForAnswer, ISFSObject params) 
	{
		super(502);
		
		this.invitedUsers = invitedUsers;
		this.secondsForAnswer = secondsForAnswer;
		this.params = params;
		this.target = target;
	}
	
	
	@Override
	public void validate(ISmartFox smartFox) throws SFSValidationException 
	{
		List<String> errors = new ArrayList<String>();
        
        // Both checks use the raw list size, before execute drops unknown entries and the current
        // user.
        if(invitedUsers == null || invitedUsers.isEmpty())
        	errors.add("No invitation(s) to send");
        
        if(invitedUsers != null && invitedUsers.size() > MAX_INVITATIONS_FROM_CLIENT_SIDE)
        	errors.add("Too many invitations. Max allowed from client side is: " + MAX_INVITATIONS_FROM_CLIENT_SIDE);
        
        // Check user expiry time
        if(secondsForAnswer < MIN_EXPIRY_TIME || secondsForAnswer > MAX_EXPIRY_TIME)
        	errors.add("SecondsForAnswer value is out of range (" + MIN_EXPIRY_TIME + "-" + MAX_EXPIRY_TIME + ")");
        
        if(target == null)
        	errors.add("Missing Cluster Target (server id and room id)");
        

        // Errors?
        if (errors.size() > 0) {

            throw new SFSValidationException("ClusterInvitation request error", errors);
        }
	}
	
	@Override
	public void execute(ISmartFox smartFox) 
	{
		// Convert object to ID
		List<Integer> userIds = new ArrayList<Integer>();
		
		// Assumes validate passed, so invitedUsers and target are non-null.
		for(Object obj : invitedUsers)
		{
			int userId = 0;
			
			if(obj instanceof User)
				userId = ((User)obj).getId();			
			else if(obj instanceof Buddy)
				userId = ((Buddy)obj).getId();
			else
				continue;
			
			// The current user is never invited. If only self was listed, the sent array can be
			// empty even though validate passed.
			if(userId != smartFox.getMySelf().getId())
				userIds.add(userId);
		}
		
		// Set params
		sfso.putUtfString(KEY_SERVER_ID, target.getServerId());
		sfso.putInt(KEY_ROOM_ID, target.getRoomId());
		sfso.putIntArray(KEY_INVITED_USERS, userIds);
		// The cast keeps the value because validate limits it to 10–300.
		sfso.putShort(KEY_TIME, (short)secondsForAnswer);
		
		// The key is omitted entirely when no params are given.
		if(params != null)
			sfso.putSFSObject(KEY_PARAMS, params);
		

	}

}
