/*
 * An immutable record of a tweet, its author, the category it arrived through, and the label that
 * is saved with the reply once it is posted.
 */
package com.torvitor.Clevertweeter;

import twitter4j.Status;
import twitter4j.User;

public class UserTweetPair
{
	public UserTweetPair(User user, Status status, TwitterNotifier.RespondType type, String respondToType)
	{
		this.user = user;
		this.status = status;
		this.type = type;
		this.respondToType = respondToType;
	}

	public final User user;
	public final Status status;
	public final TwitterNotifier.RespondType type;
	public final String respondToType;
}
